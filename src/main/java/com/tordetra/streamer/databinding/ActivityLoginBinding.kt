/*
 * Looks up each view of activity_login once, when the binding is built from the inflated root.
 * inflate creates that root with no parent and leaves attaching it to the caller. Because each
 * lookup is assigned to a non-null property, an id missing from the layout fails when the binding
 * is built rather than at first use.
 */
package com.tordetra.streamer.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.tordetra.streamer.R

/**
 * Escrita à mão: o que o view binding geraria de activity_login (não há Android Gradle plugin aqui).
 */
class ActivityLoginBinding private constructor(val root: View) {
    val edtUsername: EditText = root.findViewById(R.id.edtUsername)
    val edtPassword: EditText = root.findViewById(R.id.edtPassword)
    val btnLogin: Button = root.findViewById(R.id.btnLogin)
    val tvForgot: TextView = root.findViewById(R.id.tvForgot)
    val tvRegister: TextView = root.findViewById(R.id.tvRegister)
    val txtOrientation: TextView = root.findViewById(R.id.txtOrientation)
    val txtResolution: TextView = root.findViewById(R.id.txtResolution)
    val chkRemember: CheckBox = root.findViewById(R.id.chkRemember)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityLoginBinding(inflater.inflate(R.layout.activity_login, null, false))
    }
}

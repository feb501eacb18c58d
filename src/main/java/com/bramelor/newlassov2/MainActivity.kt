/*
 * Sets the main layout on create and, on every resume, builds and shows a new alert dialog with a
 * fixed title, message and two buttons. Each return to the activity therefore shows another
 * dialog.
 */
package com.bramelor.newlassov2

import android.os.Bundle
import app.ui.dialog.AlertDialog
import app.ui.dialog.DialogButton
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    override fun onResume() {
        super.onResume()
        // A fresh dialog is made each time, and no reference is kept for dismissing it later.
        val alertDialog = AlertDialog(this)
        alertDialog.title = "邀請碼錯誤"
        alertDialog.message = "本面試已過期"

        alertDialog.addButton(
                DialogButton(
                        DialogButton.ButtonType.DEFAULT,
                        "是",
                        {

                        }
                )
        )

        alertDialog.addButton(
                DialogButton(
                        DialogButton.ButtonType.CANCEL,
                        "否",
                        {

                        }
                )
        )

        alertDialog.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }
}

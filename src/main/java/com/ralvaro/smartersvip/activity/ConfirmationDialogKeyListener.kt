/*
 * Consumes the Back key on a dialog, so Back cannot close it; all other keys pass through.
 */
package com.ralvaro.smartersvip.activity

import android.content.DialogInterface
import android.view.KeyEvent

class ConfirmationDialogKeyListener : DialogInterface.OnKeyListener {
    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        return keyCode == KeyEvent.KEYCODE_BACK
    }
}

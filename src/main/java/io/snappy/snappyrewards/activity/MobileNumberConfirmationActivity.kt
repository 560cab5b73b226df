/*
 * Lets the user confirm or edit a phone number passed in the intent, then returns it to the caller
 * as an activity result. The window is pinned to the top of the screen, touches outside it are
 * ignored, and back presses do nothing, so only the continue and cancel buttons close it. Continue
 * returns RESULT_OK with the number, and cancel returns RESULT_CANCELED.
 */
package io.snappy.snappyrewards.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.Gravity
import android.view.View
import io.snappy.common.view.SnappyTelephoneField
import io.snappy.snappyrewards.R
import io.snappy.snappyrewards.model.RewardsFlowContext

class MobileNumberConfirmationActivity : RewardsBaseActivity() {
    internal var flowContext: RewardsFlowContext? = null

    private var mobileField: SnappyTelephoneField? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mobile_number_confirmation)

        window.attributes.gravity = Gravity.TOP

        setFinishOnTouchOutside(false)

        mobileField = findViewById(R.id.enter_mobile_mobile_field)

        flowContext = intent.getParcelableExtra("flowContext")

        val number = intent.getStringExtra(INTENT_TELEPHONE)
        if (number != null) {
            mobileField?.setTelephone(number)
            val text: Editable? = mobileField?.getInputField()?.getText()
            if (text != null) {
                // Moves the cursor to the end of the pre-filled number so the user can keep
                // typing.
                mobileField?.getInputField()?.setSelection(text.length)
            }
        }

        findViewById<View>(R.id.confirm_continue).setOnClickListener {
            val data = Intent()
            var newMobile: String? = getPhoneNumber()
            if (newMobile != null) {
                // Rejects numbers shorter than 10 characters, for example a 9-character input. The
                // error is shown on the field and the screen stays open. A null number does
                // nothing.
                if (newMobile.length < 10) {
                    mobileField?.getInputField()?.error = getString(R.string.error_invalid_mobile)
                    return@setOnClickListener
                }
                data.putExtra(INTENT_RESULT_TELEPHONE, newMobile)
                setResult(RESULT_OK, data)
                finish()
            }
        }

        findViewById<View>(R.id.confirm_cancel).setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    private fun getPhoneNumber(): String? {
        val phoneNumber: String? = mobileField?.getTelephone()
        return if (phoneNumber != null) {
            phoneNumber
        } else {
            null
        }
    }

    /**
     * Back presses are swallowed, so the caller always gets an answer from one of the two buttons.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // do nothing
    }

    companion object {
        @JvmStatic
        val INTENT_TELEPHONE: String = "telephone"
        @JvmStatic
        val INTENT_RESULT_TELEPHONE: String = "telephone"
    }
}

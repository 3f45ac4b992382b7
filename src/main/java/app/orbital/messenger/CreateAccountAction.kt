package app.orbital.messenger

import android.widget.EditText
import android.widget.TextView

/**
 * The Create account button: holds the form's four EditTexts, its message label and the activity,
 * and invoke forwards them unchanged to MainActivity.createAccount.
 */
class CreateAccountAction(val name: EditText, val username: EditText, val email: EditText, val password: EditText, val message: TextView, val activity: MainActivity) : Function0<Any?> {
    override fun invoke(): Any? {
        return MainActivity.createAccount(name, username, email, password, message, activity)
    }
}

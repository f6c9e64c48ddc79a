// Stand-in for the output the Kotlin Android Extensions plugin generated for
// res/layout/fragment_sign_up_second.xml (the plugin is gone): one View extension property per
// view that SignUpSecondFragment reaches through `view.xyz` / `requireView().xyz`, typed as in
// that layout.
package kotlinx.android.synthetic.main.fragment_sign_up_second.view

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ixvavik.android.R

val View.tilSignUpUserName: TextInputLayout get() = findViewById(R.id.tilSignUpUserName)
val View.etSignUpUserName: TextInputEditText get() = findViewById(R.id.etSignUpUserName)
val View.etSignUpLocation: EditText get() = findViewById(R.id.etSignUpLocation)
val View.etSignUpPhonePrefix: EditText get() = findViewById(R.id.etSignUpPhonePrefix)
val View.tilSignUpPhone: TextInputLayout get() = findViewById(R.id.tilSignUpPhone)
val View.etSignUpPhone: TextInputEditText get() = findViewById(R.id.etSignUpPhone)
val View.tvSignUpTerms: TextView get() = findViewById(R.id.tvSignUpTerms)
val View.pbSignUp: ProgressBar get() = findViewById(R.id.pbSignUp)
val View.btnSignUpSignUp: Button get() = findViewById(R.id.btnSignUpSignUp)

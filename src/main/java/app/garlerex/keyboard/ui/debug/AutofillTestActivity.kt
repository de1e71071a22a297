package app.garlerex.keyboard.ui.debug

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.garlerex.keyboard.R

/**
 * Screen that shows the Autofill test layout, a set of input fields for trying out Autofill.
 */
class AutofillTestActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This activity only inflates the layout that holds the test fields and keeps no state.
        setContentView(R.layout.activity_autofill_test)
    }
}

// Stand-in for androidx's AppCompatActivity, which no registry here serves: a plain Activity.
package androidx.appcompat.app

import android.app.Activity

/**
 * Empty body: unlike androidx, no support action bar or delegate.
 */
open class AppCompatActivity : Activity()

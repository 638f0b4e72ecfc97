// Stand-in for androidx.appcompat's AppCompatActivity (an AAR): a plain Activity.
package androidx.appcompat.app

open class AppCompatActivity : android.app.Activity()

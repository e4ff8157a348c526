/*
 * Declares an activity that has no behaviour of its own.
 */
package evvito.adoniashop.ch.evvito.activities;

import android.support.v7.app.AppCompatActivity;

public class ProductSearch extends AppCompatActivity {
}

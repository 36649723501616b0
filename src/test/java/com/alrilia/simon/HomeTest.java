/*
 * Saves a name in the "WearActivity" preferences, starts WearActivity under Robolectric and walks
 * its content view to check the home screen: the logo drawable, the three expected labels, a PIN
 * field found by its hint, and the saved name filled in.
 */
package com.alrilia.simon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Test public void opensHomePageWithLogoAndLastName() {
        // commit() writes at once, so the name is stored before the activity below is built and
        // set up.
        RuntimeEnvironment.getApplication().getSharedPreferences("WearActivity", Context.MODE_PRIVATE)
                .edit().putString("name", "Lucía").commit();
        WearActivity activity = Robolectric.buildActivity(WearActivity.class).setup().get();
        android.view.View root = activity.findViewById(android.R.id.content);
        ImageView logo = Screen.find(root, ImageView.class, null);
        assertEquals(R.drawable.pop_social_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        List<String> texts = Screen.texts(root);
        assertTrue(texts.toString(), texts.containsAll(List.of("CROMIVIO", "Entrar", "Buscar actualización")));
        EditText pin = Screen.find(root, EditText.class, "PIN de 6 cifras");
        assertNotNull(pin);
        // Screen.find matches either the text or the hint, so this passes when either one equals
        // the stored name.
        assertNotNull(Screen.find(root, EditText.class, "Lucía"));
    }
}

package com.teltavik.blaskets2017two;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstPage() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TextView title = activity.findViewById(R.id.title_text);
        TextView text = activity.findViewById(R.id.webview_content);
        System.out.println(title.getText() + " / " + text.getText());
        assertEquals("Réamhrá", title.getText().toString());
    }
}

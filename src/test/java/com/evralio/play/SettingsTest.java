package com.evralio.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import java.util.List;

import stubs.tv.Tv;

/** Job 8: hiding and moving live categories, and the Channels screen that follows them. */
public class SettingsTest extends TvTest {

    private static void open(Tv tv, String item) throws Exception {
        tv.run("click btn_settings_menu");
        tv.run("click " + item);
    }

    private static List<String> channels(Tv tv) throws Exception {
        tv.run("click btn_tv_menu");
        return tv.texts();
    }

    @Test
    public void hiddenAndMovedCategoriesShapeTheChannels() throws Exception {
        Tv tv = loggedIn();
        open(tv, "Ocultar categoria");
        tv.run("click Esportes");
        assertEquals("Oculto", tv.texts().get(tv.texts().indexOf("Esportes") + 1));
        open(tv, "Mover categoria");
        for (int i = 0; i < 2; i++) {
            ((View) tv.find("Notícias").getParent()).findViewById(R.id.btn_move_up).performClick();
            tv.pump(200);
        }
        List<String> t = channels(tv);
        assertFalse(t.contains("Esportes"));
        assertTrue(t.indexOf("Notícias") > 0 && t.indexOf("Notícias") < t.indexOf("Canais Abertos"));
    }
}

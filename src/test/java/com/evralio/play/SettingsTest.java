/*
 * Checks live-category settings at two levels: through the settings screens, where hiding and
 * moving must change the Channels screen, and through the helpers, where a saved order must cope
 * with a repeated id and a null entry. open() goes through the settings menu to one item, and
 * channels() opens the TV menu and returns the texts shown.
 */
package com.evralio.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.evralio.play.helper.PreferenceHelper;
import com.evralio.play.models.CategoryModel;
import com.evralio.play.settings.CategoryPrefsHelper;
import com.evralio.play.settings.CategorySettingItem;
import com.evralio.play.settings.CategorySettingsListBuilder;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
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
        // Each category's status label follows its name in the text list, so the entry right after
        // Esportes must read "Oculto".
        assertEquals("Oculto", tv.texts().get(tv.texts().indexOf("Esportes") + 1));
        open(tv, "Mover categoria");
        for (int i = 0; i < 2; i++) {
            ((View) tv.find("Notícias").getParent()).findViewById(R.id.btn_move_up).performClick();
            // The list is pumped after each move so the next loop pass finds the Notícias row as
            // it is redrawn.
            tv.pump(200);
        }
        List<String> t = channels(tv);
        assertFalse(t.contains("Esportes"));
        // Notícias must be listed, and above Canais Abertos, after the two moves up.
        assertTrue(t.indexOf("Notícias") > 0 && t.indexOf("Notícias") < t.indexOf("Canais Abertos"));
    }

    private static CategoryModel category(String id) {
        CategoryModel c = new CategoryModel();
        c.setCategoryId(id);
        c.setCategoryName("C" + id);
        return c;
    }

    @Test
    public void savedOrderWithARepeatedIdAndANullCategory() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The saved order repeats id "2"; the result below keeps it only once.
        CategoryPrefsHelper.setOrderIds(ctx, "live", List.of("2", "1", "2"));
        List<CategoryModel> cats = new ArrayList<>(Arrays.asList(category("1"), null, category("2"), category("3")));
        // applyLiveFilters reorders cats in place: "2" and "1" take the saved order, "3" has no
        // saved place and comes last, and the null entry is dropped.
        CategoryPrefsHelper.applyLiveFilters(ctx, cats);
        List<String> ids = new ArrayList<>();
        for (CategoryModel c : cats) ids.add(c.getCategoryId());
        assertEquals(List.of("2", "1", "3"), ids);

        PreferenceHelper prefs = new PreferenceHelper(ctx);
        prefs.setLiveCategories(List.of(category("1"), category("2")));
        ids.clear();
        // buildMoveList reads the live categories from prefs. Because the order 2,1 was saved
        // above, the stored 1,2 comes back as 2,1.
        for (CategorySettingItem item : CategorySettingsListBuilder.buildMoveList(prefs, ctx)) ids.add(item.categoryId);
        assertEquals(List.of("2", "1"), ids);
    }
}

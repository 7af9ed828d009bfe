/*
 * Tests the More tab on an already started app, using the inherited main activity and db. It
 * checks the order of the tab's rows, that each row opens the right screen, and that dynamic menus
 * load their URLs in a web view. It also checks the language setting, which restarts through the
 * loading screen and reloads server content in English, and the distance unit setting, which
 * switches distance strings between miles and kilometres. Settings are changed through the setting
 * helper, which clicks a row and answers its dialog.
 */
package pt.aldalor.mafra_experience;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pt.aldalor.backend.database.tables.InfoItem;
import pt.aldalor.backend.services.APIInterface;
import pt.aldalor.mafra_experience.lists.DetailedList;
import pt.aldalor.mafra_experience.lists.small_rows_list.*;
import pt.aldalor.mafra_experience.main_menu.More;
import pt.aldalor.mafra_experience.map.Maps;
import pt.aldalor.mafra_experience.photos.gallery.ImageGrid;
import pt.aldalor.mafra_experience.user_profile.UserProfile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pt.aldalor.mafra_experience.AppTestSupport.*;
import static pt.aldalor.mafra_experience.ListsTest.*;

/** The More tab's entries and its language and distance unit settings. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest extends StartedAppTest {
    SharedPreferences prefs;

    @Before
    public void preferences() {
        // Read before every test from the app instance. The settings tests check the stored
        // Language and Measure values through it.
        prefs = App.Companion.getInstance().getPreferences();
    }

    List<String> rows() {
        // Every child of more_list is read as a TextView, in display order.
        ViewGroup list = screenIn(main).requireView().findViewById(R.id.more_list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(((TextView) list.getChildAt(i)).getText().toString());
        return out;
    }

    /** Taps the settings row starting with prefix and answers its dialog with button. */
    void setting(String prefix, int button) throws Exception {
        // Switches to the More tab only when it is not already on top.
        if (!(screenIn(main) instanceof More)) tab(main, R.id.action_more, More.class);
        ViewGroup list = screenIn(main).requireView().findViewById(R.id.more_list);
        // Clicks every row whose text starts with the prefix, not just the first.
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i)).getText().toString().startsWith(prefix)) list.getChildAt(i).performClick();
        alert().getButton(button).performClick();
        // Waits until the dialog has been dismissed, so later steps see the setting applied.
        idleUntil("answer", () -> alert() == null);
    }

    @Test
    public void everyEntryOpensItsScreenAndMenusOpenTheirUrl() throws Exception {
        // The server provides two dynamic menus.
        List<APIInterface.DynamicMenus> menus = App.Companion.getInstance().getBackOffice().getDynamicMenus();
        assertEquals(2, menus.size());
        // A LinkedHashMap keeps insertion order, which is the expected order of the rows.
        Map<String, Class<? extends Fragment>> entries = new LinkedHashMap<>();
        entries.put("Mapa de todos os pontos", Maps.class);
        for (String c : new String[]{"Onde Comer", "Onde Dormir", "Onde Comprar", "O que Visitar", "Freguesias", "Informacoes"})
            entries.put(c, CategoryListFragment.class);
        entries.put("Imagens 360", CardListFragment.class);
        entries.put("Notícias", ViewPagerWithList.class);
        entries.put("Galeria", ImageGrid.class);
        entries.put("Contactos", DetailedList.class);
        entries.put("Passatempos", DetailedList.class);
        entries.put("Artigos", ViewPagerWithListTabLayout.class);
        // Dynamic menus come after Artigos and before Perfil, in the order the server returns
        // them.
        for (APIInterface.DynamicMenus m : menus) entries.put(m.getName(), WebviewSimple.class);
        entries.put("Perfil", UserProfile.class);

        tab(main, R.id.action_more, More.class);
        List<String> labels = new ArrayList<>(entries.keySet());
        // The two settings rows come last and show the current language and distance unit.
        labels.add("Idioma: Português");
        labels.add("Unidade de distância: Quilómetros (km)");
        assertEquals(labels, rows());
        for (Map.Entry<String, Class<? extends Fragment>> e : entries.entrySet()) {
            // more opens the row with this label and returns the screen, which must be of the
            // mapped type.
            Fragment f = more(main, e.getKey(), e.getValue());
            if (f instanceof CategoryListFragment) assertEquals(e.getKey(), textIn(f.requireView(), R.id.title));
            if (f instanceof WebviewSimple) {
                String url = menus.stream().filter(m -> m.getName().equals(e.getKey())).findFirst().get().getUrl();
                // The web view must have loaded the URL that the server gave for the menu of that
                // name.
                assertEquals(url, shadowOf((WebView) f.requireView().findViewById(R.id.webview)).getLastLoadedUrl());
            }
            // Returns to More before the next entry is tried.
            main.onBackPressed();
            idleUntil("More", () -> screenIn(main) instanceof More);
        }
    }

    @Test
    public void languageChangeRestartsLoadingAndReloadsContentInThatLanguage() throws Exception {
        assertEquals("Castelo de Vila Serrana", db.getInfoDao().queryForId(2101).getTitle());
        // In the language dialog the negative button chooses English.
        setting("Idioma", AlertDialog.BUTTON_NEGATIVE);
        assertEquals("en", prefs.getString("Language", ""));
        // This flag marks that the next start reloads content for a language change.
        assertTrue(prefs.getBoolean("ChangingLanguage", false));
        LoadingScreen loading = started(LoadingScreen.class);
        assertNotNull(loading);
        // Confirms the dialog shown on the loading screen, which leads to MainActivity starting
        // again.
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainActivity[] again = new MainActivity[1];
        idleUntil("MainActivity", () -> (again[0] = started(MainActivity.class)) != null);
        // After the reload, item titles, tag names and dynamic menu names come back in English.
        assertEquals("Vila Serrana Castle", db.getInfoDao().queryForId(2101).getTitle());
        assertEquals("Nature", db.getTagDao().queryForId(1).getName());
        assertEquals(Arrays.asList("Town Hall", "Transport"), Arrays.asList(
                App.Companion.getInstance().getBackOffice().getDynamicMenus().get(0).getName(),
                App.Companion.getInstance().getBackOffice().getDynamicMenus().get(1).getName()));
    }

    @Test
    public void distanceUnitMilesWhenMeasureIsMElseKilometres() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Grants location so the distance code can use the last known location set below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(38.9370);
        here.setLongitude(-9.3280);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        InfoItem castle = db.getInfoDao().queryForId(2101);
        Location there = new Location("");
        there.setLatitude(Double.parseDouble(castle.getLatitude()));
        there.setLongitude(Double.parseDouble(castle.getLongitude()));
        // The expected distance is computed with Location.distanceTo from the same fix to the
        // item's coordinates.
        double metres = there.distanceTo(here);

        // In the unit dialog the negative button chooses miles, stored as "m".
        setting("Unidade", AlertDialog.BUTTON_NEGATIVE);
        assertEquals("m", prefs.getString("Measure", ""));
        assertTrue(rows().contains("Unidade de distância: Milhas (mi)"));
        // Miles are metres times 0.00062137, shown with two decimals and a comma in pt-PT. For
        // example, 1500 m gives 0.932, shown as 0,93mi.
        assertEquals(String.format(new Locale("pt", "PT"), "%.2fmi", metres * 0.00062137), Utils.INSTANCE.getDistanceString(2101));
        // The positive button returns to kilometres. For example, 1500 m becomes 1,50km.
        setting("Unidade", AlertDialog.BUTTON_POSITIVE);
        assertEquals(String.format(new Locale("pt", "PT"), "%.2fkm", metres / 1000), Utils.INSTANCE.getDistanceString(2101));
        assertTrue(rows().contains("Unidade de distância: Quilómetros (km)"));
    }
}

/*
 * Tests for the book screen opened from the prayer books tab (3) and the daily tab (2), and for
 * the settings and about screens. describe turns a book into tab titles followed by one "title |
 * first line" entry per page; the tests compare whole books that way. textSizeSp checks that every
 * page shares one text size. preferences and tapRow reach the platform preference fragments, and
 * AdsTest also uses tapRow to flip the ads switch.
 */
package com.zalsatec.mezmur;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsatec.mezmur.utils.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The prayer books and daily prayers tabs, the book screen they open, settings and about.
 */
@RunWith(RobolectricTestRunner.class)
public class PrayerBooksTest extends ScreensTestBase {

    /**
     * Tab titles, then "page title | first content line" per page, in page order.
     */
    static List<String> describe(PrayerBooksDetailActivity book) {
        TabLayout tabs = book.findViewById(R.id.tabs);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            lines.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        // The array is sized by the tab count, and each page writes its own slot from its PAGE
        // argument, so the order follows the pages, not the fragment manager; a page with no
        // fragment leaves null.
        String[] pages = new String[lines.size()];
        for (Fragment page : book.getSupportFragmentManager().getFragments()) {
            TextView content = page.getView().findViewById(R.id.book_content);
            // Every page must use the one shared typeface object, not just an equal one.
            assertSame(PrayerBooksDetailActivity.mTypeface, content.getTypeface());
            // Only the text before the first newline is kept; empty content gives an empty string.
            pages[page.getArguments().getInt("PAGE")] = ((TextView) page.getView().findViewById(R.id.book_title)).getText()
                    + " | " + content.getText().toString().split("\n")[0];
        }
        lines.addAll(Arrays.asList(pages));
        return lines;
    }

    @Test
    public void prayerBooksTabOpensEachBookWithItsPages() throws Exception {
        try (ActivityController<MainActivity> main = startMain()) {
            int[] buttons = {R.id.btn_yezewetr_tselot, R.id.btn_wdasie_mariam, R.id.btn_anqetse_birhan,
                    R.id.btn_wdasie_amlak, R.id.btn_ywedsewa_melaekt};
            // Each expected value is the action bar title plus the tab count, so "Wudase Mariam 7"
            // means seven pages.
            String[] books = {"Yezewetr Tselot 1", "Wudase Mariam 7", "Anqetse Birhan 1", "Wudase Amlak 8", "Yewedsewa Melaekt 1"};
            for (int i = 0; i < buttons.length; i++) {
                // Each book comes from a fresh tap on the same main screen and is closed before
                // the next tap.
                try (ActivityController<PrayerBooksDetailActivity> book = openBook(tapInTab(main.get(), 3, buttons[i]))) {
                    assertEquals(books[i], book.get().getSupportActionBar().getTitle() + " "
                            + ((TabLayout) book.get().findViewById(R.id.tabs)).getTabCount());
                }
            }
            // Wudase Amlak has a Daily page followed by one page per weekday, eight in all.
            try (ActivityController<PrayerBooksDetailActivity> book = openBook(tapInTab(main.get(), 3, R.id.btn_wdasie_amlak))) {
                assertEquals(Arrays.asList("Daily", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday",
                        "Wudase Amlak (every day) | Wudase Amlak — Daily",
                        "Ye'Amlak Misgana | Wudase Amlak — Monday",
                        "Sile Sigaw Wedemu Qurban | Wudase Amlak — Tuesday",
                        "Yenesiha Tselot | Wudase Amlak — Wednesday",
                        "Yenesiha Tselot | Wudase Amlak — Thursday",
                        "Sirate Ameha | Wudase Amlak — Friday",
                        "Yetebaqi Melak Tselot | Wudase Amlak — Saturday",
                        "Yenesiha Tselot | Wudase Amlak — Sunday"), describe(book.get()));
            }
        }
    }

    /**
     * The daily fragment hands its book titles over as the page titles (the tabs).
     */
    @Test
    public void dailyTabOpensTheSixPagesOfThatDay() throws Exception {
        try (ActivityController<MainActivity> main = startMain()) {
            StringBuilder labels = new StringBuilder();
            for (int button : new int[]{R.id.btn_day_monday, R.id.btn_day_tuesday, R.id.btn_day_wednesday,
                    R.id.btn_day_thursday, R.id.btn_day_friday, R.id.btn_day_saturday, R.id.btn_day_sunday}) {
                // A space follows each label, so the expected string ends with one.
                labels.append(((Button) main.get().findViewById(button)).getText()).append(' ');
            }
            assertEquals("Monday Tuesday Wednesday Thursday Friday Saturday Sunday ", labels.toString());

            // The Friday button mixes daily content with Friday pages from two books, six pages in
            // all.
            try (ActivityController<PrayerBooksDetailActivity> book = openBook(tapInTab(main.get(), 2, R.id.btn_day_friday))) {
                assertEquals("Friday", book.get().getSupportActionBar().getTitle());
                assertEquals(Arrays.asList("Yezewetr Tselot", "Friday Wudase Mariam", "Anqetse Birhan", "Yewedsewa Melaekt",
                        "Wudase Amlak (every day)", "Friday Wudase Amlak",
                        "Yezewetr Tselot | Yezewetr Tselot — Daily",
                        "Wudase Mariam for Friday | Wudase Mariam — Friday",
                        "Anqetse Birhan | Anqetse Birhan — Daily",
                        "Yewedsewa Melaekt | Yewedsewa Melaekt — Daily",
                        "Wudase Amlak (every day) | Wudase Amlak — Daily",
                        "Yenesiha Tselot | Wudase Amlak — Friday"), describe(book.get()));
            }
        }
    }

    /**
     * Pages are made with the stored size (medium when none) and take a changed one on resume.
     */
    @Test
    public void bookPagesFollowTheFontSizeSetting() throws Exception {
        // The intent is taken first and the main screen closed, so the book screens below are
        // built from the intent alone.
        Intent intent;
        try (ActivityController<MainActivity> main = startMain()) {
            intent = tapInTab(main.get(), 3, R.id.btn_wdasie_mariam);
        }
        try (ActivityController<PrayerBooksDetailActivity> book = openBook(intent)) {
            // With no size stored the pages start at 22 sp, the medium size.
            assertEquals(22f, textSizeSp(book.get()), 0.01f);
            // Stored values "1" to "4" are expected to give 18, 22, 26 and 30 sp, so index i
            // stores i + 1.
            float[] sp = {18, 22, 26, 30};
            for (int i = 0; i < sp.length; i++) {
                // The screen is stopped before the size is stored and restarted afterwards, so the
                // new size must be applied on the way back.
                book.pause().stop();
                SharedPreferencesUtil.storeFontSize(book.get(), "FONT_SIZE", String.valueOf(i + 1));
                book.restart().resume();
                assertEquals(sp[i], textSizeSp(book.get()), 0.01f);
            }
        }
        // A newly built screen reads the last stored value, "4", and so opens at 30 sp.
        try (ActivityController<PrayerBooksDetailActivity> book = openBook(intent)) {
            assertEquals(30f, textSizeSp(book.get()), 0.01f);
        }
    }

    /**
     * Converts each page's text size from pixels to sp by dividing by scaledDensity (66 px at 3.0
     * gives 22) and returns it, failing unless all pages agree.
     */
    private static float textSizeSp(PrayerBooksDetailActivity book) {
        Set<Float> sizes = new HashSet<>();
        for (Fragment page : book.getSupportFragmentManager().getFragments()) {
            sizes.add(((TextView) page.getView().findViewById(R.id.book_content)).getTextSize()
                    / book.getResources().getDisplayMetrics().scaledDensity);
        }
        // Seven fragments means this helper fits only the seven-page Wudase Mariam book.
        assertEquals(7, book.getSupportFragmentManager().getFragments().size());
        // The set merges equal sizes, so a single entry means every page has the same size.
        assertEquals(1, sizes.size());
        return sizes.iterator().next();
    }

    static PreferenceFragment preferences(Activity activity, int containerId) {
        // PreferenceFragment is a platform fragment, so it is found through getFragmentManager and
        // not the support manager.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(containerId);
    }

    /** Taps a settings row: 0 font size, 1 ads switch. */
    static void tapRow(Activity settings, int row) {
        // The click is made with a null view, and the position and id both equal to the row.
        ListView list = preferences(settings, R.id.frameLayoutSetting).getView().findViewById(android.R.id.list);
        list.performItemClick(null, row, row);
        // Runs the main-looper tasks due within one second of simulated time, so the tap's effects
        // have happened when this returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void settingsShowFontSizeAndAdsSwitchAndStoreTheChoice() throws Exception {
        try (ActivityController<MainActivity> main = startMain();
             ActivityController<SettingsActivity> settings = openFromMenu(main.get(), R.id.action_settings, SettingsActivity.class)) {
            PreferenceFragment fragment = preferences(settings.get(), R.id.frameLayoutSetting);
            // With nothing stored, the font size reads Medium and the ads switch is on.
            assertEquals("Medium", fragment.findPreference("FONT_SIZE").getSummary());
            assertTrue(((SwitchPreference) fragment.findPreference("ADS_ON_PRAYER_BOOKS")).isChecked());

            tapRow(settings.get(), 0);
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals("Large", fragment.findPreference("FONT_SIZE").getSummary());
            // The default passed here is "2", so reading "3" shows that the choice was really
            // stored.
            assertEquals("3", SharedPreferencesUtil.getFontSize(settings.get(), "FONT_SIZE", "2"));
        }
    }

    /**
     * Up from settings leads back to the book it was opened from, with that book's extras; opened
     * afterwards from the main screen, it leads to the main screen.
     */
    @Test
    public void settingsUpReturnsToTheCallingBookElseToMain() throws Exception {
        try (ActivityController<MainActivity> main = startMain()) {
            Intent up;
            List<String> pages;
            // Settings is opened from the book's own menu, and both screens are read while they
            // are still open.
            try (ActivityController<PrayerBooksDetailActivity> book = openBook(tapInTab(main.get(), 3, R.id.btn_wdasie_mariam));
                 ActivityController<SettingsActivity> settings = openFromMenu(book.get(), R.id.action_settings, SettingsActivity.class)) {
                pages = describe(book.get());
                up = settings.get().getSupportParentActivityIntent();
            }
            // Rebuilding the book from the up intent gives the same title and pages, so the intent
            // carries the book's extras.
            try (ActivityController<PrayerBooksDetailActivity> back = openBook(up)) {
                assertEquals("Wudase Mariam", back.get().getSupportActionBar().getTitle());
                assertEquals(pages, describe(back.get()));
            }
            try (ActivityController<SettingsActivity> settings = openFromMenu(main.get(), R.id.action_settings, SettingsActivity.class)) {
                // Opened later from the main screen, settings no longer leads back to the earlier
                // book.
                assertEquals(MainActivity.class.getName(), settings.get().getSupportParentActivityIntent().getComponent().getClassName());
            }
        }
    }

    @Test
    public void aboutShowsVersionAndCopyright() throws Exception {
        try (ActivityController<MainActivity> main = startMain();
             ActivityController<AboutUsActivity> about = openFromMenu(main.get(), R.id.action_about, AboutUsActivity.class)) {
            PreferenceFragment fragment = preferences(about.get(), R.id.frameLayoutAboutUs);
            assertEquals("Mezmur v1.0", fragment.findPreference("APPLICATION_VERSION").getTitle());
            assertEquals("Copyright © 2018. All rights reserved.", fragment.findPreference("APPLICATION_DEVELOPER").getSummary());

            // Brought back after the process was ended: the system restores the page, and a new
            // process holds no screen yet.
            Bundle state = new Bundle();
            // The state is saved before the static mContext is cleared, as a new process would
            // start without it.
            about.saveInstanceState(state);
            Field context = AboutUsActivity.class.getDeclaredField("mContext");
            context.setAccessible(true);
            // mContext is static, so set takes null as its target.
            context.set(null, null);
            // setup(state) rebuilds the screen from the saved bundle; the version title must still
            // show.
            try (ActivityController<AboutUsActivity> again = Robolectric.buildActivity(AboutUsActivity.class).setup(state)) {
                assertEquals("Mezmur v1.0", preferences(again.get(), R.id.frameLayoutAboutUs)
                        .findPreference("APPLICATION_VERSION").getTitle());
            }
        }
    }
}

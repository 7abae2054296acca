/*
 * Shows five buttons, each of which opens a prayer book in PrayerBooksDetailActivity. onCreateView
 * inflates the layout, applies one asset font to every button and attaches a click listener to
 * each. Each listener builds three parallel arrays (page titles, book titles and raw resource ids)
 * plus a page count. openPrayerBookDetails packs these into a Bundle under fixed string keys and
 * starts the activity with it as Intent extras. Each listener passes a page count equal to the
 * length of its arrays, so entry i of every array describes the same page.
 */
package com.zalsatec.mezmur.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zalsatec.mezmur.PrayerBooksDetailActivity;
import com.zalsatec.mezmur.R;

public class PrayerBooksCollectionFragment extends Fragment {

    /**
     * Assigned in onCreateView; a button whose id is absent from the layout stays null, and the
     * setTypeface call that follows would throw.
     */
    Button mYezewetrTselotButton, mWdasieMariyamButton, mAnqtseBrhanButton, mWdasieAmlakButton, mYwedsewaMelaektButton;
    /**
     * Static, so every instance shares one value, and each onCreateView call reloads the font and
     * replaces it.
     */
    static Typeface mTypeface;

    /**
     * Android recreates fragments through a public no-argument constructor, so this must stay even
     * though it is empty.
     */
    public PrayerBooksCollectionFragment() {
    }

    /**
     * Sets no arguments Bundle; the fragment needs no input to build its buttons.
     */
    public static PrayerBooksCollectionFragment newInstance() {
        return new PrayerBooksCollectionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_prayer_books_collection, container, false);

        // getActivity() is non-null here because onCreateView runs while the fragment is attached;
        // the font path must exist under assets or the call throws.
        mTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/abyssinica_silr.ttf");

        mYezewetrTselotButton = rootView.findViewById(R.id.btn_yezewetr_tselot);
        mWdasieMariyamButton = rootView.findViewById(R.id.btn_wdasie_mariam);
        mAnqtseBrhanButton = rootView.findViewById(R.id.btn_anqetse_birhan);
        mWdasieAmlakButton = rootView.findViewById(R.id.btn_wdasie_amlak);
        mYwedsewaMelaektButton = rootView.findViewById(R.id.btn_ywedsewa_melaekt);

        mYezewetrTselotButton.setTypeface(mTypeface);
        mWdasieMariyamButton.setTypeface(mTypeface);
        mAnqtseBrhanButton.setTypeface(mTypeface);
        mWdasieAmlakButton.setTypeface(mTypeface);
        mYwedsewaMelaektButton.setTypeface(mTypeface);

        // Single-page book: the tab title and the book title are the same string, with one raw
        // resource and a page count of 1.
        mYezewetrTselotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String[] pagesTitle = {getString(R.string.books_yezeweter_tselot)};
                String[] booksTitle = {getString(R.string.books_yezeweter_tselot)};
                int[] booksContent = {R.raw.yezewoter_tselot};
                openPrayerBookDetails(1, getString(R.string.books_yezeweter_tselot), pagesTitle, booksTitle, booksContent);
            }
        });

        mWdasieMariyamButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each day name is passed as the format argument to title_format_days, giving
                // seven tabs from Monday to Sunday.
                String[] pagesTitle = {getString(R.string.title_format_days, getString(R.string.day_monday)),
                        getString(R.string.title_format_days, getString(R.string.day_tuesday)),
                        getString(R.string.title_format_days, getString(R.string.day_wednesday)),
                        getString(R.string.title_format_days, getString(R.string.day_thursday)),
                        getString(R.string.title_format_days, getString(R.string.day_friday)),
                        getString(R.string.title_format_days, getString(R.string.day_saturday)),
                        getString(R.string.title_format_days, getString(R.string.day_sunday))};

                // Same day order as pagesTitle, so index 0 pairs the Monday tab with the Monday
                // title and with wm_monday below.
                String[] booksTitle = {getString(R.string.title_format_wdasie_mariam, getString(R.string.day_monday)),
                        getString(R.string.title_format_wdasie_mariam, getString(R.string.day_tuesday)),
                        getString(R.string.title_format_wdasie_mariam, getString(R.string.day_wednesday)),
                        getString(R.string.title_format_wdasie_mariam, getString(R.string.day_thursday)),
                        getString(R.string.title_format_wdasie_mariam, getString(R.string.day_friday)),
                        getString(R.string.title_format_wdasie_mariam, getString(R.string.day_saturday)),
                        getString(R.string.title_format_wdasie_mariam, getString(R.string.day_sunday))};

                int[] booksContent = {R.raw.wm_monday, R.raw.wm_tuesday, R.raw.wm_wednesday, R.raw.wm_thursday, R.raw.wm_friday, R.raw.wm_saturday, R.raw.wm_sunday};

                // 7 matches the length of all three arrays.
                openPrayerBookDetails(7, getString(R.string.books_wdasie_mariam), pagesTitle, booksTitle, booksContent);
            }
        });

        // Same single-page pattern as the first button.
        mAnqtseBrhanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] pagesTitle = {getString(R.string.books_anqetse_birhan)};
                String[] booksTitle = {getString(R.string.books_anqetse_birhan)};
                int[] booksContent = {R.raw.anqetse_birhan};
                openPrayerBookDetails(1, getString(R.string.books_anqetse_birhan), pagesTitle, booksTitle, booksContent);
            }
        });

        mWdasieAmlakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Eight tabs: index 0 is the daily page and Monday to Sunday follow, so each
                // weekday sits one index later than in the Wdasie Mariam arrays.
                String[] pagesTitle = {getString(R.string.title_format_days, getString(R.string.daily)),
                        getString(R.string.title_format_days, getString(R.string.day_monday)),
                        getString(R.string.title_format_days, getString(R.string.day_tuesday)),
                        getString(R.string.title_format_days, getString(R.string.day_wednesday)),
                        getString(R.string.title_format_days, getString(R.string.day_thursday)),
                        getString(R.string.title_format_days, getString(R.string.day_friday)),
                        getString(R.string.title_format_days, getString(R.string.day_saturday)),
                        getString(R.string.title_format_days, getString(R.string.day_sunday))};

                // Titles are fixed strings, not day-formatted. title_yeneseha_tselote appears at
                // indexes 3, 4 and 7, and repeats are fine because pairing is by index only.
                String[] booksTitle = {getString(R.string.title_wdasie_amlak_yezeweter),
                        getString(R.string.title_yeamelak_msgana),
                        getString(R.string.title_sele_sega_demu_qureban),
                        getString(R.string.title_yeneseha_tselote),
                        getString(R.string.title_yeneseha_tselote),
                        getString(R.string.title_serate_ameha),
                        getString(R.string.title_yetebeqi_melake_tselote),
                        getString(R.string.title_yeneseha_tselote)};

                // Order must match pagesTitle: wa_daily at 0, then wa_monday at 1 through
                // wa_sunday at 7.
                int[] booksContent = {R.raw.wa_daily, R.raw.wa_monday, R.raw.wa_tuesday, R.raw.wa_wednesday, R.raw.wa_thursday, R.raw.wa_friday, R.raw.wa_saturday, R.raw.wa_sunday};

                // 8 counts the daily page plus the seven weekdays.
                openPrayerBookDetails(8, getString(R.string.books_wdasie_amlak), pagesTitle, booksTitle, booksContent);
            }
        });

        // Same single-page pattern as the first button.
        mYwedsewaMelaektButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String[] pagesTitle = {getString(R.string.books_ywedsewa_melaekt)};
                String[] booksTitle = {getString(R.string.books_ywedsewa_melaekt)};
                int[] booksContent = {R.raw.ywedsewa_melaekt};
                openPrayerBookDetails(1, getString(R.string.books_ywedsewa_melaekt), pagesTitle, booksTitle, booksContent);
            }
        });

        return rootView;
    }

    /**
     * The page count is passed separately from the array lengths. The callers here keep them
     * equal, and any new caller must do the same.
     */
    private void openPrayerBookDetails(int pages, String barTitle, String[] pagesTitle, String[] booksTitle, int[] booksContent) {

        Bundle bundle = new Bundle();
        // PrayerBooksDetailActivity has to read these extras under exactly these literal keys, so
        // renaming one here breaks the lookup there.
        bundle.putString("EXTRA_ACTION_BAR_TITLE", barTitle);
        bundle.putInt("EXTRA_NUMBER_OF_PAGES", pages);
        bundle.putStringArray("EXTRA_PAGES_TITLE", pagesTitle);
        bundle.putStringArray("EXTRA_PRAYER_BOOKS_TITLE", booksTitle);
        bundle.putIntArray("EXTRA_PRAYER_BOOKS_CONTENT", booksContent);
        Intent detailActivity = new Intent(getActivity(), PrayerBooksDetailActivity.class);
        detailActivity.putExtras(bundle);
        // Uses the fragment's startActivity, which launches through the hosting activity.
        startActivity(detailActivity);
    }

}

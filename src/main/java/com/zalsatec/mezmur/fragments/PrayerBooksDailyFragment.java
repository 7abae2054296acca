/*
 * Shows seven day buttons and, when one is tapped, builds that day's list of prayer books and
 * opens PrayerBooksDetailActivity with it. onCreateView inflates the layout, loads one font into a
 * static field, and gives each button a formatted day label and a click listener. Each listener
 * fills three parallel six-entry arrays: book titles, page titles and raw resource ids. Between
 * days these differ only at indexes 1 and 5. The listener passes them, with a page count of 6, to
 * openPrayerBookDetails, which packs everything into a Bundle under fixed keys and starts the
 * detail activity.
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

/**
 * Holds the daily prayer-book menu and keeps no per-instance state, so all data sent to the detail
 * screen is rebuilt from string and raw resources on every tap.
 */
public class PrayerBooksDailyFragment extends Fragment {

    /**
     * Returns a new instance of this fragment.
     */
    public static PrayerBooksDailyFragment newInstance() {
        // Takes no arguments and sets none, so the result is the same as calling the public
        // constructor directly.
        return new PrayerBooksDailyFragment();
    }

    /**
     * An empty public no-argument constructor is needed because the Android framework recreates
     * fragments through it, for example after a configuration change.
     */
    public PrayerBooksDailyFragment() {

    }

    /**
     * Static, so every instance of this fragment shares one Typeface; each onCreateView replaces
     * it with a freshly loaded one before any button reads it.
     */
    static Typeface mTypeface ;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to container
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_prayer_books_daily, container, false);

        // Loaded from the app's assets each time the view is created, and it must come before the
        // button setup below, which reads mTypeface. getActivity() is non-null here because
        // onCreateView runs while the fragment is attached.
        mTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/abyssinica_silr.ttf");

        // The id must exist in fragment_prayer_books_daily. Otherwise findViewById returns null
        // and the setTypeface call on the next line throws.
        Button mondayButton = rootView.findViewById(R.id.btn_day_monday);
        mondayButton.setTypeface(mTypeface);
        // The label is title_format_days filled with the day name, the same string the listener
        // later sends as the detail screen's action bar title.
        mondayButton.setText(getString(R.string.title_format_days,getString(R.string.day_monday)));
        mondayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Equals the length of each of the three arrays below (six entries each) and is
                // passed through unchanged as EXTRA_NUMBER_OF_PAGES.
                int pages =6;
                String title = getString(R.string.title_format_days, getString(R.string.day_monday));

                // At indexes 1 and 5 the day name and a book name are joined with a space before
                // formatting, so title_format_days receives them as one argument. The other four
                // entries are identical for every day.
                String[] bookTitle = new String[]{
                        getString(R.string.books_yezeweter_tselot), getString(R.string.title_format_days, getString(R.string.day_monday) + " " + getString(R.string.books_wdasie_mariam)),
                        getString(R.string.books_anqetse_birhan), getString(R.string.books_ywedsewa_melaekt), getString(R.string.title_wdasie_amlak_yezeweter),
                        getString(R.string.title_format_days, getString(R.string.day_monday) + " " + getString(R.string.books_wdasie_amlak))
                };
                // Parallel to bookTitle and bookContents, so entry i of each array describes the
                // same book. Index 1 fills title_format_wdasie_mariam with the bare day name, not
                // the joined string used in bookTitle.
                String[] pagesTitle = new String[]{
                        getString(R.string.books_yezeweter_tselot), getString(R.string.title_format_wdasie_mariam, getString(R.string.day_monday)),
                        getString(R.string.books_anqetse_birhan), getString(R.string.books_ywedsewa_melaekt), getString(R.string.title_wdasie_amlak_yezeweter),
                        getString(R.string.title_yeamelak_msgana)
                };
                // Raw resource ids in the same order as the title arrays. Only index 1 (wm_monday)
                // and index 5 (wa_monday) depend on the day, while index 4 is wa_daily for all
                // seven days.
                int[] bookContents = new int[]{
                        R.raw.yezewoter_tselot, R.raw.wm_monday, R.raw.anqetse_birhan,
                        R.raw.ywedsewa_melaekt, R.raw.wa_daily, R.raw.wa_monday
                };
                // Argument order matters. bookTitle goes into the helper's pagesTitle parameter
                // and pagesTitle into its booksTitle parameter, so this day's bookTitle array is
                // stored under EXTRA_PAGES_TITLE and its pagesTitle array under
                // EXTRA_PRAYER_BOOKS_TITLE.
                openPrayerBookDetails(pages, title, bookTitle, pagesTitle, bookContents);
            }
        });

        // Tuesday follows the Monday pattern: only the day string and the entries at indexes 1 and
        // 5 change.
        Button tuesdayButton = rootView.findViewById(R.id.btn_day_tuesday);
        tuesdayButton.setTypeface(mTypeface);
        tuesdayButton.setText(getString(R.string.title_format_days,getString(R.string.day_tuesday)));
        tuesdayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pages =6;
                String title = getString(R.string.title_format_days, getString(R.string.day_tuesday));

                String[] bookTitle = new String[]{
                        getString(R.string.books_yezeweter_tselot), getString(R.string.title_format_days, getString(R.string.day_tuesday) + " " + getString(R.string.books_wdasie_mariam)),
                        getString(R.string.books_anqetse_birhan), getString(R.string.books_ywedsewa_melaekt), getString(R.string.title_wdasie_amlak_yezeweter),
                        getString(R.string.title_format_days, getString(R.string.day_tuesday) + " " + getString(R.string.books_wdasie_amlak))
                };
                // Index 5 here is title_sele_sega_demu_qureban, which no other day uses; Monday
                // uses title_yeamelak_msgana instead.
                String[] pagesTitle = new String[]{
                        getString(R.string.books_yezeweter_tselot), getString(R.string.title_format_wdasie_mariam, getString(R.string.day_tuesday)),
                        getString(R.string.books_anqetse_birhan), getString(R.string.books_ywedsewa_melaekt), getString(R.string.title_wdasie_amlak_yezeweter),
                        getString(R.string.title_sele_sega_demu_qureban)
                };
                // For Tuesday the day-specific resources are wm_tuesday at index 1 and wa_tuesday
                // at index 5.
                int[] bookContents = new int[]{
                        R.raw.yezewoter_tselot, R.raw.wm_tuesday, R.raw.anqetse_birhan,
                        R.raw.ywedsewa_melaekt, R.raw.wa_daily, R.raw.wa_tuesday
                };
                openPrayerBookDetails(pages, title, bookTitle, pagesTitle, bookContents);
            }
        });

        // Wednesday through Sunday all use title_yeneseha_tselote as the last page title. Their
        // arrays differ only in the day name and the wm_ and wa_ resources.
        Button wednesdayButton = rootView.findViewById(R.id.btn_day_wednesday);
        wednesdayButton.setTypeface(mTypeface);
        wednesdayButton.setText(getString(R.string.title_format_days,getString(R.string.day_wednesday)));
        wednesdayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pages =6;
                String title = getString(R.string.title_format_days, getString(R.string.day_wednesday));

                String[] bookTitle = new String[]{
                        getString(R.string.books_yezeweter_tselot), getString(R.string.title_format_days, getString(R.string.day_wednesday) + " " + getString(R.string.books_wdasie_mariam)),
                        getString(R.string.books_anqetse_birhan), getString(R.string.books_ywedsewa_melaekt), getString(R.string.title_wdasie_amlak_yezeweter),
                        getString(R.string.title_format_days, getString(R.string.day_wednesday) + " " + getString(R.string.books_wdasie_amlak))
                };
                String[] pagesTitle = new String[]{
                        getString(R.string.books_yezeweter_tselot), getString(R.string.title_format_wdasie_mariam, getString(R.string.day_wednesday)),
                        getString(R.string.books_anqetse_birhan), getString(R.string.books_ywedsewa_melaekt), getString(R.string.title_wdasie_amlak_yezeweter),
                        getString(R.string.title_yeneseha_tselote)
                };
                int[] bookContents = new int[]{
                        R.raw.yezewoter_tselot, R.raw.wm_wednesday, R.raw.anqetse_birhan,
                        R.raw.ywedsewa_melaekt, R.raw.wa_daily, R.raw.wa_wednesday
                };
                openPrayerBookDetails(pages, title, bookTitle, pagesTitle, bookContents);
            }
        });

        Button thursdayButton = rootView.findViewById(R.id.btn_day_thursday);
        thursdayButton.setTypeface(mTypeface);
        thursdayButton.setText(getString(R.string.title_format_days,getString(R.string.day_thursday)));
        thursdayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pages =6;
                String title = getString(R.string.title_format_days, getString(R.string.day_thursday));

                String[] bookTitle = new String[]{
                        getString(R.string.books_yezeweter_tselot), getString(R.string.title_format_days, getString(R.string.day_thursday) + " " + getString(R.string.books_wdasie_mariam)),
                        getString(R.string.books_anqetse_birhan), getString(R.string.books_ywedsewa_melaekt), getString(R.string.title_wdasie_amlak_yezeweter),
                        getString(R.string.title_format_days, getString(R.string.day_thursday) + " " + getString(R.string.books_wdasie_amlak))
                };
                String[] pagesTitle = new String[]{
                        getString(R.string.books_yezeweter_tselot), getString(R.string.title_format_wdasie_mariam, getString(R.string.day_thursday)),
                        getString(R.string.books_anqetse_birhan), getString(R.string.books_ywedsewa_melaekt), getString(R.string.title_wdasie_amlak_yezeweter),
                        getString(R.string.title_yeneseha_tselote)
                };
                int[] bookContents = new int[]{
                        R.raw.yezewoter_tselot, R.raw.wm_thursday, R.raw.anqetse_birhan,
                        R.raw.ywedsewa_melaekt, R.raw.wa_daily, R.raw.wa_thursday
                };
                openPrayerBookDetails(pages, title, bookTitle, pagesTitle, bookContents);
            }
        });

        // Friday is built exactly like Wednesday, swapping in day_friday, wm_friday and wa_friday.
        Button fridayButton = rootView.findViewById(R.id.btn_day_friday);
        fridayButton.setTypeface(mTypeface);
        fridayButton.setText(getString(R.string.title_format_days,getString(R.string.day_friday)));
        fridayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pages =6;
                String title = getString(R.string.title_format_days, getString(R.string.day_friday));

                String[] bookTitle = new String[]{
                        getString(R.string.books_yezeweter_tselot), getString(R.string.title_format_days, getString(R.string.day_friday) + " " + getString(R.string.books_wdasie_mariam)),
                        getString(R.string.books_anqetse_birhan), getString(R.string.books_ywedsewa_melaekt), getString(R.string.title_wdasie_amlak_yezeweter),
                        getString(R.string.title_format_days, getString(R.string.day_friday) + " " + getString(R.string.books_wdasie_amlak))
                };
                String[] pagesTitle = new String[]{
                        getString(R.string.books_yezeweter_tselot), getString(R.string.title_format_wdasie_mariam, getString(R.string.day_friday)),
                        getString(R.string.books_anqetse_birhan), getString(R.string.books_ywedsewa_melaekt), getString(R.string.title_wdasie_amlak_yezeweter),
                        getString(R.string.title_yeneseha_tselote)
                };
                int[] bookContents = new int[]{
                        R.raw.yezewoter_tselot, R.raw.wm_friday, R.raw.anqetse_birhan,
                        R.raw.ywedsewa_melaekt, R.raw.wa_daily, R.raw.wa_friday
                };
                openPrayerBookDetails(pages, title, bookTitle, pagesTitle, bookContents);
            }
        });

        // Saturday follows the same pattern, swapping in day_saturday, wm_saturday and
        // wa_saturday.
        Button saturdayButton = rootView.findViewById(R.id.btn_day_saturday);
        saturdayButton.setTypeface(mTypeface);
        saturdayButton.setText(getString(R.string.title_format_days,getString(R.string.day_saturday)));
        saturdayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pages =6;
                String title = getString(R.string.title_format_days, getString(R.string.day_saturday));

                String[] bookTitle = new String[]{
                        getString(R.string.books_yezeweter_tselot), getString(R.string.title_format_days, getString(R.string.day_saturday) + " " + getString(R.string.books_wdasie_mariam)),
                        getString(R.string.books_anqetse_birhan), getString(R.string.books_ywedsewa_melaekt), getString(R.string.title_wdasie_amlak_yezeweter),
                        getString(R.string.title_format_days, getString(R.string.day_saturday) + " " + getString(R.string.books_wdasie_amlak))
                };
                String[] pagesTitle = new String[]{
                        getString(R.string.books_yezeweter_tselot), getString(R.string.title_format_wdasie_mariam, getString(R.string.day_saturday)),
                        getString(R.string.books_anqetse_birhan), getString(R.string.books_ywedsewa_melaekt), getString(R.string.title_wdasie_amlak_yezeweter),
                        getString(R.string.title_yeneseha_tselote)
                };
                int[] bookContents = new int[]{
                        R.raw.yezewoter_tselot, R.raw.wm_saturday, R.raw.anqetse_birhan,
                        R.raw.ywedsewa_melaekt, R.raw.wa_daily, R.raw.wa_saturday
                };
                openPrayerBookDetails(pages, title, bookTitle, pagesTitle, bookContents);
            }
        });

        // Sunday is handled like every other day. Nothing here orders the days, so their order on
        // screen comes only from the layout.
        Button sundayButton = rootView.findViewById(R.id.btn_day_sunday);
        sundayButton.setTypeface(mTypeface);
        sundayButton.setText(getString(R.string.title_format_days,getString(R.string.day_sunday)));
        sundayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pages =6;
                String title = getString(R.string.title_format_days, getString(R.string.day_sunday));

                String[] bookTitle = new String[]{
                        getString(R.string.books_yezeweter_tselot), getString(R.string.title_format_days, getString(R.string.day_sunday) + " " + getString(R.string.books_wdasie_mariam)),
                        getString(R.string.books_anqetse_birhan), getString(R.string.books_ywedsewa_melaekt), getString(R.string.title_wdasie_amlak_yezeweter),
                        getString(R.string.title_format_days, getString(R.string.day_sunday) + " " + getString(R.string.books_wdasie_amlak))
                };
                String[] pagesTitle = new String[]{
                        getString(R.string.books_yezeweter_tselot), getString(R.string.title_format_wdasie_mariam, getString(R.string.day_sunday)),
                        getString(R.string.books_anqetse_birhan), getString(R.string.books_ywedsewa_melaekt), getString(R.string.title_wdasie_amlak_yezeweter),
                        getString(R.string.title_yeneseha_tselote)
                };
                int[] bookContents = new int[]{
                        R.raw.yezewoter_tselot, R.raw.wm_sunday, R.raw.anqetse_birhan,
                        R.raw.ywedsewa_melaekt, R.raw.wa_daily, R.raw.wa_sunday
                };
                openPrayerBookDetails(pages, title, bookTitle, pagesTitle, bookContents);
            }
        });

        // The getString calls inside the seven listeners run at tap time, not now, so the arrays
        // are built fresh from resources on each press.
        return rootView;
    }

    /**
     * Copies its arguments into a Bundle under five fixed keys and starts
     * PrayerBooksDetailActivity with them. pages is stored as given and never compared with the
     * array lengths, so callers keep them equal.
     */
    private void openPrayerBookDetails(int pages, String barTitle, String[] pagesTitle, String[] booksTitle, int[] booksContent) {
        Bundle bundle = new Bundle();
        // These literal keys are the only link to the detail activity, so whatever reads them must
        // use exactly these spellings.
        bundle.putString("EXTRA_ACTION_BAR_TITLE", barTitle);
        bundle.putInt("EXTRA_NUMBER_OF_PAGES", pages);
        // The second array argument goes under the pages-title key and the third under the
        // prayer-books-title key, following this method's parameter names.
        bundle.putStringArray("EXTRA_PAGES_TITLE", pagesTitle);
        bundle.putStringArray("EXTRA_PRAYER_BOOKS_TITLE", booksTitle);
        bundle.putIntArray("EXTRA_PRAYER_BOOKS_CONTENT", booksContent);

        // Uses getActivity() as the context, so this helper must only run while the fragment is
        // attached, as it does from the button listeners.
        Intent intent = new Intent(getActivity(), PrayerBooksDetailActivity.class);
        // putExtras copies the bundle's entries into the intent's own extras.
        intent.putExtras(bundle);
        // Fragment.startActivity goes through the host activity and throws if the fragment is not
        // attached.
        startActivity(intent);
    }

}

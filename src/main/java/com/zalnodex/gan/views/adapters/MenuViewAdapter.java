/*
 * Builds and runs a slide-out navigation menu as a vertical list of option rows, added to a
 * LinearLayout that sits inside a ScrollView. The constructor reads categories, the selected
 * language and the saved-category choice from the application singleton, and populateMenu then
 * appends rows in a fixed order. A click on a category-style row resets the DataStore queries,
 * records analytics, moves the visible selection indicator through clearSelection, and calls the
 * MenuSelectionListener. A click on a More row only records analytics and calls the listener. The
 * updateMenuState and set…Indicator methods let the host re-mark the selection from outside,
 * matching rows by Category tag or by text, without rebuilding any views.
 */
package com.zalnodex.gan.views.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalnodex.gan.R;
import com.zalnodex.gan.TomoNewsApplication;
import com.zalnodex.gan.models.Category;
import com.zalnodex.gan.models.Settings;
import com.zalnodex.gan.views.util.DataStore;
import com.zalnodex.gan.views.util.MenuOptions;

import java.util.ArrayList;
import java.util.Locale;

public class MenuViewAdapter {

    private Activity context;
    /**
     * Scrolled after a collapsible section expands, so that the section header moves to the top;
     * see switchMenuOptionsVisibilityState.
     */
    private ScrollView menuScrollView;
    /**
     * Root of every row. clearSelection and the set…Indicator methods walk its direct children and
     * one level of nested containers, so any row nested deeper is never reached.
     */
    private LinearLayout menuLayout;
    private MenuSelectionListener menuSelectionListener;
    /**
     * Read once in the constructor. populateMenu builds one row per element at the time it is
     * called, so later changes to the list do not add or remove rows.
     */
    private ArrayList<Category> categories;
    private ArrayList<Category> themes;
    /**
     * Language in force when the adapter was constructed; only getMenuLanguage returns it and
     * nothing here changes it afterwards.
     */
    private Settings.Language menuLanguage;
    /**
     * Fixed in the constructor; decides whether populateMenu adds the MyTomoNews row.
     */
    private boolean hasMyTomoNews;

    /**
     * Loaded once and shared by most rows and section headers; some rows keep the layout's own
     * typeface.
     */
    private Typeface textFont;

    /**
     * Removes any rows already in menuLayout, so reusing a layout with a new adapter starts empty.
     * populateMenu must still be called to add the new rows.
     */
    public MenuViewAdapter(Activity context, ScrollView menuScrollView, LinearLayout menuLayout, MenuSelectionListener menuSelectionListener) {

        this.context = context;
        this.menuSelectionListener = menuSelectionListener;
        this.menuScrollView = menuScrollView;
        this.menuLayout = menuLayout;
        this.menuLayout.removeAllViews();
        this.categories = TomoNewsApplication.getApplication().getDataManager().getCategories();
        this.themes = TomoNewsApplication.getApplication().getDataManager().getThemes();
        this.menuLanguage = TomoNewsApplication.getApplication().getSettingsManager().getSelectedLanguage();

        ArrayList<Category> selectedCategories = TomoNewsApplication.getApplication().getSettingsManager().getSavedCategories();

        // With 8 categories and 3 saved, the sizes differ and the saved list is non-empty, so the
        // flag is true. With all 8 saved, the sizes match and it is false. With none saved, the
        // isEmpty check makes it false.
        if (categories.size() != selectedCategories.size() && !selectedCategories.isEmpty()) {
            hasMyTomoNews = true;
        } else {
            hasMyTomoNews = false;
        }
        // createFromAsset throws a RuntimeException when the asset cannot be found, so
        // construction fails instead of falling back to a default font.
        textFont = Typeface.createFromAsset(context.getAssets(), "Gotham-Medium.otf");
    }

    /**
     * Appends, in this order: Latest News, the optional MyTomoNews row, the collapsed Categories
     * section, and the expanded More section. It only appends and never clears, so call it once
     * per adapter.
     */
    public void populateMenu() {
        addLatestNewsOption();
        if (hasMyTomoNews)
            addMyTomoNewsOption();
        addCategoryOptions();
        addMenuOptions();
    }

    /**
     * Add 'MyTOMONews' option to menu
     */
    private void addMyTomoNewsOption() {
        // Uses the same row layout as category rows, so clearSelection and
        // setSelectedOptionIndicator find this row's indicator and text view by the shared ids.
        View optionView = context.getLayoutInflater().inflate(R.layout.menu_option_category, null);
        final RelativeLayout optionRelativeLayout = (RelativeLayout) optionView.findViewById(R.id.menu_option_layout);
        TextView optionTextView = (TextView) optionView.findViewById(R.id.menu_option_textview);
        final ImageView indicatorImageView = (ImageView) optionView.findViewById(R.id.menu_indicator_imageview);

        optionTextView.setTypeface(textFont);
        optionTextView.setText(context.getString(R.string.menu_option_MyTomoNews));
        optionTextView.setTextColor(context.getResources().getColor(R.color.text_white));
        indicatorImageView.setBackgroundColor(context.getResources().getColor(R.color.background_white));
        // INVISIBLE rather than GONE keeps the indicator's space reserved, so the row layout does
        // not shift when the indicator is later shown.
        indicatorImageView.setVisibility(View.INVISIBLE);

        // Bind Menu Option on Click Events
        optionRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMenuMyTomoNewsCategoryClicked(indicatorImageView);
            }
        });

        // Add View to Menu Container
        menuLayout.addView(optionView);

        // Add Separation Line
        View separatorView = context.getLayoutInflater().inflate(R.layout.menu_separator_line, null);
        // Each top-level row is followed by its own separator child. The lookup loops null-check
        // every find, so children without the searched ids are skipped.
        menuLayout.addView(separatorView);
    }

    /**
     * Order matters here. clearSelection hides every indicator, this row's included, so this row's
     * indicator must be shown after it. The listener is called last, so a listener that calls
     * updateMenuState again has the final say.
     */
    private void onMenuMyTomoNewsCategoryClicked(ImageView indicatorImageView) {
        DataStore.getInstance().setSearchQuery("");
        DataStore.getInstance().setReadMoreQuery("");

        trackMenuEvent(R.string.google_analytics_action_Menu_TomoNewsSelected, null);
        // MyTomoNews reports a fixed literal section id, while Latest News reads its section id
        // from a string resource.
        trackNGSMenuEvent("0", context.getString(R.string.menu_option_MyTomoNews));


        // Update Menu Options Selection State
        clearSelection();
        indicatorImageView.setVisibility(View.VISIBLE);

        // Notify listener when selected
        menuSelectionListener.onMenuMyTomoNewsCategorySelected();
    }


    /**
     * Add 'Latest News' option to menu
     */
    private void addLatestNewsOption() {
        View optionView = context.getLayoutInflater().inflate(R.layout.menu_option_category, null);
        final RelativeLayout optionRelativeLayout = (RelativeLayout) optionView.findViewById(R.id.menu_option_layout);
        TextView optionTextView = (TextView) optionView.findViewById(R.id.menu_option_textview);
        final ImageView indicatorImageView = (ImageView) optionView.findViewById(R.id.menu_indicator_imageview);

        optionTextView.setTypeface(textFont);
        optionTextView.setText(context.getString(R.string.menu_option_LatestNews));
        // Latest News text uses newsfeed_color, while the MyTomoNews label is white.
        optionTextView.setTextColor(context.getResources().getColor(R.color.newsfeed_color));
        indicatorImageView.setBackgroundColor(context.getResources().getColor(R.color.background_white));
        indicatorImageView.setVisibility(View.INVISIBLE);

        // Bind Menu Option on Click Events
        optionRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMenuLatestNewsCategoryClicked(indicatorImageView);
            }
        });

        // Add View to Menu Container
        menuLayout.addView(optionView);

        // Add Separation Line
        View separatorView = context.getLayoutInflater().inflate(R.layout.menu_separator_line, null);
        menuLayout.addView(separatorView);
    }

    private void onMenuLatestNewsCategoryClicked(ImageView indicatorImageView) {
        DataStore.getInstance().setSearchQuery("");
        DataStore.getInstance().setReadMoreQuery("");

        trackMenuEvent(R.string.google_analytics_action_Menu_LatestNewsSelected, null);
        trackNGSMenuEvent(context.getString(R.string.movideo_api_latestnews_playlist_id),
                context.getString(R.string.menu_option_LatestNews));

        // Update Menu Options Selection State
        clearSelection();
        // Shown only after clearSelection, for the same reason as in the MyTomoNews handler.
        indicatorImageView.setVisibility(View.VISIBLE);

        // Notify listener when selected
        menuSelectionListener.onMenuLatestNewsCategorySelected();
    }

    /**
     * Add 'NewsFeed' option to menu
     */
    private void addNewsFeedOption() {
        View optionView = context.getLayoutInflater().inflate(R.layout.menu_option_category, null);
        final RelativeLayout optionRelativeLayout = (RelativeLayout) optionView.findViewById(R.id.menu_option_layout);
        TextView optionTextView = (TextView) optionView.findViewById(R.id.menu_option_textview);
        final ImageView indicatorImageView = (ImageView) optionView.findViewById(R.id.menu_indicator_imageview);

        // Unlike the other top-level rows, no typeface is set here, so this label keeps the
        // layout's default font.
        optionTextView.setText(context.getString(R.string.menu_option_NewsFeed));
        optionTextView.setTextColor(context.getResources().getColor(R.color.text_white));
        indicatorImageView.setBackgroundColor(context.getResources().getColor(R.color.background_white));
        indicatorImageView.setVisibility(View.INVISIBLE);

        // Bind Menu Option on Click Events
        optionRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMenuNewsFeedCategoryClicked(indicatorImageView);
            }
        });

        // Add View to Menu Container
        menuLayout.addView(optionView);

        // Add Separation Line
        View separatorView = context.getLayoutInflater().inflate(R.layout.menu_separator_line, null);
        menuLayout.addView(separatorView);
    }

    /**
     * Unlike the MyTomoNews, Latest News and category handlers, this one records no analytics
     * before calling the listener.
     */
    private void onMenuNewsFeedCategoryClicked(ImageView indicatorImageView) {
        DataStore.getInstance().setSearchQuery("");
        DataStore.getInstance().setReadMoreQuery("");

        // Update Menu Options Selection State
        clearSelection();
        indicatorImageView.setVisibility(View.VISIBLE);

        // Notify listener when selected
        menuSelectionListener.onMenuNewsFeedCategorySelected();
    }

    /**
     * Add 'Most Viewed' option to menu
     */
    private void addMostViewedOption() {
        View optionView = context.getLayoutInflater().inflate(R.layout.menu_option_category, null);
        final RelativeLayout optionRelativeLayout = (RelativeLayout) optionView.findViewById(R.id.menu_option_layout);
        TextView optionTextView = (TextView) optionView.findViewById(R.id.menu_option_textview);
        final ImageView indicatorImageView = (ImageView) optionView.findViewById(R.id.menu_indicator_imageview);

        optionTextView.setText(context.getString(R.string.menu_option_Most_Viewed));
        optionTextView.setTextColor(context.getResources().getColor(R.color.text_white));
        indicatorImageView.setBackgroundColor(context.getResources().getColor(R.color.background_white));
        indicatorImageView.setVisibility(View.INVISIBLE);

        // Bind Menu Option on Click Events
        optionRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMenuMostViewedCategoryClicked(indicatorImageView);
            }
        });

        // Add View to Menu Container
        menuLayout.addView(optionView);

        // Add Separation Line
        View separatorView = context.getLayoutInflater().inflate(R.layout.menu_separator_line, null);
        menuLayout.addView(separatorView);
    }

    private void onMenuMostViewedCategoryClicked(ImageView indicatorImageView) {
        DataStore.getInstance().setSearchQuery("");
        DataStore.getInstance().setReadMoreQuery("");

        // Update Menu Options Selection State
        clearSelection();
        indicatorImageView.setVisibility(View.VISIBLE);

        // Notify listener when selected
        menuSelectionListener.onMenuMostViewedCategorySelected();
    }


    /**
     * Add category options to menu
     */
    private void addCategoryOptions() {

        // Add Categories Menu Separator
        View separatorView = context.getLayoutInflater().inflate(R.layout.menu_separator_collapsible, null);
        final RelativeLayout optionRelativeLayout = (RelativeLayout) separatorView.findViewById(R.id.menu_separator_layout);
        final ToggleButton optionIndicator = (ToggleButton) separatorView.findViewById(R.id.menu_separator_togglebutton);
        TextView optionTextView = (TextView) separatorView.findViewById(R.id.menu_separator_textview);

        // This container holds every category row and starts GONE, so the Categories section opens
        // collapsed.
        View containerView = context.getLayoutInflater().inflate(R.layout.menu_container, null);
        final LinearLayout containerLayout = (LinearLayout) containerView.findViewById(R.id.menu_container_layout);
        containerLayout.setVisibility(View.GONE);

        optionTextView.setTypeface(textFont);
        optionTextView.setText(context.getResources().getText(R.string.menu_separator_Categories));

        // Bind Menu Option Click Events
        optionRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the header only flips the toggle. The show or hide happens in the
                // toggle's listener, so header taps and direct toggle taps go through one path.
                optionIndicator.toggle();
            }
        });
        // Set before the listener is attached, so this initial state fires neither
        // switchMenuOptionsVisibilityState nor an analytics event.
        optionIndicator.setChecked(false);
        optionIndicator.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switchMenuOptionsVisibilityState(optionRelativeLayout, containerLayout, optionIndicator, R.string.google_analytics_action_Menu_ExpandThemeMenu);
            }
        });

        // Add View to Menu Container
        menuLayout.addView(separatorView);

        // Add Separation Line
        View separatorLineView = context.getLayoutInflater().inflate(R.layout.menu_separator_line, null);
        menuLayout.addView(separatorLineView);

        // Add Category Menu Options
        for (final Category category : categories) {
            // Rows go into the container, not menuLayout, so they collapse and expand together
            // with it.
            addCategoryOptionView(category, containerLayout);
        }
        // The container itself becomes a direct child of menuLayout. clearSelection and
        // setSelectedCategoryOptionIndicator still reach its rows because View.findViewById
        // returns the view itself when its own id is menu_container_layout.
        menuLayout.addView(containerLayout);
    }

    private void addCategoryOptionView(final Category category, LinearLayout containerLayout) {
        // Add Categories and Themes Menu Options
        View catOptionView = context.getLayoutInflater().inflate(R.layout.menu_option_category, null);
        final RelativeLayout optionRelativeLayout = (RelativeLayout) catOptionView.findViewById(R.id.menu_option_layout);
        TextView optionTextView = (TextView) catOptionView.findViewById(R.id.menu_option_textview);
        final ImageView indicatorImageView = (ImageView) catOptionView.findViewById(R.id.menu_indicator_imageview);

        optionTextView.setTypeface(textFont);
        // The title is upper-cased with the device's default locale, so the shown text can differ
        // from the title. Category rows are therefore found by tag, not by text.
        optionTextView.setText(category.getTitle().toUpperCase(Locale.getDefault()));

        // The stored colour has no leading hash, so "E53935" becomes "#E53935". A malformed value,
        // or a null one that concatenates to "#null", makes parseColor throw
        // IllegalArgumentException, and both views fall back to dark gray text and a white
        // indicator.
        try {
            // Both calls parse the same string, so either both succeed or the first one throws and
            // the catch sets both colours.
            optionTextView.setTextColor(Color.parseColor("#" + category.getColor()));
            indicatorImageView.setBackgroundColor(Color.parseColor("#" + category.getColor()));
        } catch (Exception e) {
            optionTextView.setTextColor(context.getResources().getColor(R.color.text_gray_dark));
            indicatorImageView.setBackgroundColor(context.getResources().getColor(R.color.background_white));
        }

        indicatorImageView.setVisibility(View.INVISIBLE);

        // Bind Menu Option on Click Events
        optionRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMenuCategoryClicked(category, indicatorImageView);
            }
        });

        // Add View to Menu Container - Mark this View with associating category
        catOptionView.setTag(category);
        containerLayout.addView(catOptionView);

        // Add Separation Line
        View separatorView = context.getLayoutInflater().inflate(R.layout.menu_separator_line, null);
        containerLayout.addView(separatorView);
    }

    /**
     * Handles clicks on category rows. The title is sent as the analytics label, then the
     * indicator is cleared and re-marked before the listener is called with the same Category.
     */
    private void onMenuCategoryClicked(Category category, ImageView indicatorImageView) {
        DataStore.getInstance().setSearchQuery("");
        DataStore.getInstance().setReadMoreQuery("");

        // getTitle is read again here; the upper-cased text applies only to the label on screen.
        trackMenuEvent(R.string.google_analytics_action_Menu_CategorySelected, category.getTitle());
        trackNGSMenuEvent(category);

        // Update Menu Options Selection State
        clearSelection();
        indicatorImageView.setVisibility(View.VISIBLE);

        // Notify listener when selected
        menuSelectionListener.onMenuCategorySelected(category);
    }

    /**
     * Add theme options to menu
     */
    private void addThemeOptions() {
        // Add Themes Menu Separator
        View separatorView = context.getLayoutInflater().inflate(R.layout.menu_separator_collapsible, null);
        final RelativeLayout optionRelativeLayout = (RelativeLayout) separatorView.findViewById(R.id.menu_separator_layout);
        final ToggleButton optionIndicator = (ToggleButton) separatorView.findViewById(R.id.menu_separator_togglebutton);
        TextView optionTextView = (TextView) separatorView.findViewById(R.id.menu_separator_textview);

        View containerView = context.getLayoutInflater().inflate(R.layout.menu_container, null);
        final LinearLayout containerLayout = (LinearLayout) containerView.findViewById(R.id.menu_container_layout);
        containerLayout.setVisibility(View.GONE);

        optionTextView.setText(context.getResources().getText(R.string.menu_separator_Themes));

        // Bind Menu Option Click Events
        optionRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionIndicator.toggle();
            }
        });
        optionIndicator.setChecked(false);
        optionIndicator.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switchMenuOptionsVisibilityState(optionRelativeLayout, containerLayout, optionIndicator, R.string.google_analytics_action_Menu_ExpandThemeMenu);
            }
        });

        // Add View to Menu Container
        menuLayout.addView(separatorView);

        // Add Separation Line
        View separatorLineView = context.getLayoutInflater().inflate(R.layout.menu_separator_line, null);
        menuLayout.addView(separatorLineView);

        // Add Theme Menu Options
        for (Category theme : themes) {
            addThemeOptionView(theme, containerLayout);
        }
        menuLayout.addView(containerLayout);
    }

    private void addThemeOptionView(final Category theme, LinearLayout containerLayout) {
        // Add Categories and Themes Menu Options
        View themeOptionView = context.getLayoutInflater().inflate(R.layout.menu_option_simple, null);
        RelativeLayout optionRelativeLayout = (RelativeLayout) themeOptionView.findViewById(R.id.menu_option_layout);
        TextView optionTextView = (TextView) themeOptionView.findViewById(R.id.menu_option_textview);
        final ImageView indicatorImageView = (ImageView) themeOptionView.findViewById(R.id.menu_indicator_imageview);

        optionTextView.setText(theme.getTitle().toUpperCase(Locale.getDefault()));
        try {
            optionTextView.setTextColor(Color.parseColor("#" + theme.getColor()));
            indicatorImageView.setBackgroundColor(Color.parseColor("#" + theme.getColor()));
        } catch (Exception e) {
            optionTextView.setTextColor(context.getResources().getColor(R.color.text_gray_dark));
            indicatorImageView.setBackgroundColor(context.getResources().getColor(R.color.background_white));
        }
        indicatorImageView.setVisibility(View.INVISIBLE);

        // Bind Menu Option on Click Events
        optionRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMenuCategoryClicked(theme, indicatorImageView);
            }
        });

        // Add View to Menu Container - Mark this View with associating category
        themeOptionView.setTag(theme);
        containerLayout.addView(themeOptionView);

        // Add Separation Line
        View separatorView = context.getLayoutInflater().inflate(R.layout.menu_separator_line, null);
        containerLayout.addView(separatorView);
    }

    /**
     * Hides every indicator in menuLayout's direct children and, for any child that is or holds a
     * menu_container_layout, in that container's direct children. Collapsed containers are cleared
     * too, because GONE views remain children.
     */
    private void clearSelection() {
        for(int i = 0; i < menuLayout.getChildCount(); i++) {
            View menuItem = menuLayout.getChildAt(i);
            // Children without an indicator id return null here and are skipped.
            View indicatorImageView = menuItem.findViewById(R.id.menu_indicator_imageview);

            if (indicatorImageView != null) {
                indicatorImageView.setVisibility(View.INVISIBLE);
            }

            // Check for child options inside expanded menu options
            LinearLayout menuContainer = (LinearLayout)menuItem.findViewById(R.id.menu_container_layout);

            if (menuContainer != null) {
                for(int j = 0; j < menuContainer.getChildCount(); j++) {
                    View menuContainerItem = menuContainer.getChildAt(j);
                    indicatorImageView = menuContainerItem.findViewById(R.id.menu_indicator_imageview);

                    if (indicatorImageView != null) {
                        indicatorImageView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    private void addMenuOptions() {
        // Add More Menu Separator
        View separatorView = context.getLayoutInflater().inflate(R.layout.menu_separator_collapsible, null);
        final RelativeLayout optionRelativeLayout = (RelativeLayout) separatorView.findViewById(R.id.menu_separator_layout);
        final ToggleButton optionIndicator = (ToggleButton) separatorView.findViewById(R.id.menu_separator_togglebutton);
        TextView optionTextView = (TextView) separatorView.findViewById(R.id.menu_separator_textview);

        View containerView = context.getLayoutInflater().inflate(R.layout.menu_container, null);
        // Unlike the Categories container, this one is never set GONE and its toggle starts
        // checked, so the More section opens expanded.
        final LinearLayout containerLayout = (LinearLayout) containerView.findViewById(R.id.menu_container_layout);

        optionTextView.setTypeface(textFont);
        optionTextView.setText(context.getString(R.string.menu_separator_more));

        // Bind Menu Option Click Events
        optionRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionIndicator.toggle();
            }
        });
        // Set before the listener is attached, so starting checked does not call
        // switchMenuOptionsVisibilityState or scroll the menu.
        optionIndicator.setChecked(true);
        optionIndicator.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switchMenuOptionsVisibilityState(optionRelativeLayout, containerLayout, optionIndicator, R.string.google_analytics_action_Menu_ExpandThemeMenu);
            }
        });

        // Add View to Menu Container
        menuLayout.addView(separatorView);

        // Add Separation Line
        View separatorLineView = context.getLayoutInflater().inflate(R.layout.menu_separator_line, null);
        menuLayout.addView(separatorLineView);

        // Add More Menu Options
        for (final MenuOptions.Option menuOption : MenuOptions.Option.values()) {
            addMenuOptionView(menuOption, containerLayout);
        }
        menuLayout.addView(containerLayout);
    }

    /**
     * These rows use the simple layout and carry no tag, so setSelectedCategoryOptionIndicator
     * never marks them. setSelectedOptionIndicator never marks them either, because they sit
     * inside a container.
     */
    private void addMenuOptionView(final MenuOptions.Option menuOption, LinearLayout containerLayout) {
        // Add Menu Options
        View optionView = context.getLayoutInflater().inflate(R.layout.menu_option_simple, null);
        RelativeLayout optionRelativeLayout = (RelativeLayout) optionView.findViewById(R.id.menu_option_layout);
        TextView optionTextView = (TextView) optionView.findViewById(R.id.menu_option_textview);
        final ImageView indicatorImageView = (ImageView) optionView.findViewById(R.id.menu_indicator_imageview);

        optionTextView.setTypeface(textFont);
        // stringResource is used as a resource id. getString throws Resources.NotFoundException if
        // the id does not resolve.
        optionTextView.setText(context.getString(menuOption.stringResource));
        indicatorImageView.setBackgroundColor(context.getResources().getColor(R.color.background_white));
        indicatorImageView.setVisibility(View.INVISIBLE);

        // Bind Menu Option on Click Events
        optionRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMenuOptionClicked(menuOption, indicatorImageView);
            }
        });

        // Add View to Menu Container
        containerLayout.addView(optionView);

        // Add Separation Line
        View separatorView = context.getLayoutInflater().inflate(R.layout.menu_separator_line, null);
        containerLayout.addView(separatorView);
    }

    /**
     * Unlike category rows, this click neither resets the DataStore queries nor changes any
     * indicator, so the current page's row stays marked.
     */
    private void onMenuOptionClicked(MenuOptions.Option menuOption, ImageView indicatorImageView) {

        trackMenuMoreOptionsEvent(menuOption);

        // Notify listener when selected
        menuSelectionListener.onMenuOptionSelected(menuOption);
    }

    /**
     * Each listed option records its own analytics action. A constant not listed here records no
     * action but still reaches the NGS call below, so every option is reported there.
     */
    private void trackMenuMoreOptionsEvent(MenuOptions.Option menuOption) {
        switch (menuOption) {
            case INVITE_FRIENDS:
                trackMenuEvent(R.string.google_analytics_action_Menu_InviteFriendsSelected, null);
                break;
            case FOLLOW_US:
                trackMenuEvent(R.string.google_analytics_action_Menu_FollowUsSelected, null);
                break;
            case RATE_APP:
                trackMenuEvent(R.string.google_analytics_action_Menu_RateAppSelected, null);
                break;
            case FEEDBACK:
                trackMenuEvent(R.string.google_analytics_action_Menu_FeedbackSelected, null);
                break;
            case SETTINGS:
                trackMenuEvent(R.string.google_analytics_action_Menu_SettingsSelected, null);
                break;
            case ABOUT_US:
                trackMenuEvent(R.string.google_analytics_action_Menu_AboutUsSelected, null);
                break;
            default:
                break;
        }
        trackNGSMenuEvent(menuOption);
    }

    /**
     * Runs from the toggle's listener after the checked state has changed, so isChecked is the new
     * state. Collapsing only hides the container. Expanding records menuRes, shows the container,
     * and scrolls so the header's bottom edge sits at the top of the ScrollView.
     */
    private void switchMenuOptionsVisibilityState(final RelativeLayout optionRelativeLayout, LinearLayout containerLayout, ToggleButton optionIndicator, int menuRes) {
        if (!optionIndicator.isChecked()) {
            containerLayout.setVisibility(View.GONE);
        } else {

            trackMenuEvent(menuRes, null);

            containerLayout.setVisibility(View.VISIBLE);

            // The scroll is posted 500 ms later on the calling thread's Looper, the UI thread for
            // a toggle listener. This gives the layout pass triggered by VISIBLE a chance to run
            // before getBottom is read.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    menuScrollView.smoothScrollTo(0, optionRelativeLayout.getBottom());
                }
            }, 500);
        }
    }

    /**
     * Marks every row, at the top level or one container deep, whose Category tag has the same ID
     * as category. Matching by ID, not by reference, lets a separately built Category object
     * select its row. If two rows share an ID, both are marked. category and its ID must be
     * non-null.
     */
    public void setSelectedCategoryOptionIndicator(Category category) {
        clearSelection();

        // Look for top level menu options and the themes/categories sub menu
        for(int i = 0; i < menuLayout.getChildCount(); i++) {
            View menuItem = menuLayout.getChildAt(i);
            Object itemTag = menuItem.getTag();

            if (itemTag != null) {
                // Any non-null tag is taken to be a Category; a tag of another type throws
                // ClassCastException.
                Category rowCategory = (Category)itemTag;

                // Mark top level menu category
                if (category.getCategoryID().equals(rowCategory.getCategoryID())) {
                    View indicatorImageView = menuItem.findViewById(R.id.menu_indicator_imageview);

                    if (indicatorImageView != null) {
                        indicatorImageView.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Check for child options inside expanded menu options
            LinearLayout menuContainer = (LinearLayout)menuItem.findViewById(R.id.menu_container_layout);

            if (menuContainer != null) {
                for(int j = 0; j < menuContainer.getChildCount(); j++) {
                    // Reuses menuItem for the nested row. The outer loop reads its next child by
                    // index, so this reassignment does not disturb it.
                    menuItem = menuContainer.getChildAt(j);
                    itemTag = menuItem.getTag();

                    if (itemTag != null) {
                        Category rowCategory = (Category)itemTag;

                        // Mark sub menu category
                        if (category.getCategoryID().equals(rowCategory.getCategoryID())) {
                            View indicatorImageView = menuItem.findViewById(R.id.menu_indicator_imageview);

                            if (indicatorImageView != null) {
                                indicatorImageView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * These wrappers match rows by the localized label built from the same string resource, so
     * they work only while those rows show that string unchanged.
     */
    public void setSelectedLatestNewsOptionIndicator() {
        setSelectedOptionIndicator(context.getString(R.string.menu_option_LatestNews));
    }

    public void setSelectedNewsFeedOptionIndicator() {
        setSelectedOptionIndicator(context.getString(R.string.menu_option_NewsFeed));
    }

    public void setSelectedMostViewedOptionIndicator() {
        setSelectedOptionIndicator(context.getString(R.string.menu_option_Most_Viewed));
    }

    public void setSelectedMyTOMONewsOptionIndicator() {
        setSelectedOptionIndicator(context.getString(R.string.menu_option_MyTomoNews));
    }

    /**
     * Only direct children of menuLayout are compared, so rows inside collapsible sections are
     * never matched by text. clearSelection runs first, so if no row has this text the call leaves
     * no indicator visible.
     */
    public void setSelectedOptionIndicator(String optionText) {
        clearSelection();

        // Look for top level menu options
        for(int i = 0; i < menuLayout.getChildCount(); i++) {
            View menuItem = menuLayout.getChildAt(i);
            TextView menuTextView = (TextView)menuItem.findViewById(R.id.menu_option_textview);

            if ((menuTextView != null) && menuTextView.getText().equals(optionText)) {
                View indicatorImageView = menuItem.findViewById(R.id.menu_indicator_imageview);

                if (indicatorImageView != null) {
                    indicatorImageView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Re-marks the indicator for the page type the host passes in. A null pageType changes
     * nothing. A type not listed here leaves the current indicator as it is. category is read only
     * for NEWS_CATEGORY, where it must be non-null.
     */
    public void updateMenuState(MenuOptions.Type pageType, Category category) {

        if (pageType != null) {

            if (pageType.equals(MenuOptions.Type.NEWS_MYTOMO)) {
                setSelectedMyTOMONewsOptionIndicator();
            } else if (pageType.equals(MenuOptions.Type.NEWS_LATEST)) {
                setSelectedLatestNewsOptionIndicator();
            } else if (pageType.equals(MenuOptions.Type.NEWS_FEED)) {
                setSelectedNewsFeedOptionIndicator();
            } else if (pageType.equals(MenuOptions.Type.NEWS_CATEGORY)) {
                setSelectedCategoryOptionIndicator(category);
            } else if (pageType.equals(MenuOptions.Type.NEWS_MOST_VIEWED)) {
                setSelectedMostViewedOptionIndicator();
            }
        }
    }

    /**
     * Returns the language read in the constructor, not the current setting.
     */
    public Settings.Language getMenuLanguage() {
        return this.menuLanguage;
    }

    /**
     * All menu analytics share the Menu category string. label is null for actions that carry no
     * detail, and is the category title for category clicks.
     */
    private void trackMenuEvent(int action, String label) {
        TomoNewsApplication.getApplication().trackEvent(R.string.google_analytics_category_Menu, action, label);
    }

    /**
     * The three overloads forward to the matching trackNGSOnPageSelected overload: by More option,
     * by Category, or by a section id and name pair.
     */
    private void trackNGSMenuEvent(MenuOptions.Option menuOption) {
        TomoNewsApplication.getApplication().trackNGSOnPageSelected(menuOption);
    }

    private void trackNGSMenuEvent(Category menuCategory) {
        TomoNewsApplication.getApplication().trackNGSOnPageSelected(menuCategory);
    }

    private void trackNGSMenuEvent(String sectionId, String sectionName) {
        TomoNewsApplication.getApplication().trackNGSOnPageSelected(sectionId, sectionName);
    }

    /**
     * Implemented by the host. Each callback runs from a click listener on the UI thread. All
     * except onMenuOptionSelected run after the menu has already updated its indicator.
     */
    public interface MenuSelectionListener {
        public void onMenuMyTomoNewsCategorySelected();
        public void onMenuLatestNewsCategorySelected();
        public void onMenuNewsFeedCategorySelected();
        public void onMenuCategorySelected(Category category);
        public void onMenuMostViewedCategorySelected();
        public void onMenuOptionSelected(MenuOptions.Option option);
    }
}

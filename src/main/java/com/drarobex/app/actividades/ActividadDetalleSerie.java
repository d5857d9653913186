/*
 * Shows one series: its name as the collapsing title, a random header image from the IMAGENES JSON
 * array, and a two-tab pager. SeasonsPagerAdapter builds each page fragment from the launching
 * intent. The extras this activity receives are therefore also what the information page and the
 * seasons page read.
 */
package com.drarobex.app.actividades;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.drarobex.app.R;

import com.squareup.picasso.Picasso;
import app.series.ui.SerieDetailFragment;
import app.series.ui.SerieSeasonsFragment;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

public class ActividadDetalleSerie extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    CollapsingToolbarLayout collapsingToolbar;
    private SeasonsPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Launching intent, stored in onCreate.
     */
    Intent intent;

    /**
     * No navigation item is handled; returning false leaves the tapped item unmarked.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Fixed two-page adapter. Position 0 is the information page and any other position is the
     * seasons page, so getCount() must stay in step with getPageTitle and getItem.
     */
    class SeasonsPagerAdapter extends FragmentPagerAdapter {

        public SeasonsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? "Información " : "Temporadas";
        }

        @Override
        public Fragment getItem(int position) {
            // Both pages are built from this activity's intent, and the seasons page also receives
            // the activity itself.
            if (position == 0)
                return SerieDetailFragment.fromIntent(getIntent());
            else
                return SerieSeasonsFragment.newInstance(getIntent(), ActividadDetalleSerie.this);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_serie);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        collapsingToolbar = findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setCollapsedTitleTextAppearance(R.style.TextAppearance_MyApp_Title_Collapsed);
        collapsingToolbar.setExpandedTitleTextAppearance(R.style.TextAppearance_MyApp_Title_Expanded);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.detail_tabs);

        intent = getIntent();
        Bundle extras = intent.getExtras();

        // The intent must carry extras; IMAGENES is a JSON array of image addresses.
        String imagenes = extras.getString("IMAGENES");
        String nombre = extras.getString("NOMBRE");

        collapsingToolbar.setTitle(nombre);

        try {
            JSONArray imgArray = new JSONArray(imagenes);
            // For an empty array, nextInt(1) gives 0 and getString(0) throws, so no header image
            // loads; the pager setup below still runs.
            String imgUrl = imgArray.getString(
                    new Random().nextInt(imgArray.length() != 0 ? imgArray.length() : 1));
            android.widget.ImageView header = findViewById(R.id.image);

            Picasso.with(getBaseContext())
                    .load(imgUrl)
                    .into(header);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Uses the support fragment manager because its pages are AndroidX fragments.
        pagerAdapter = new SeasonsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setTabsFromPagerAdapter(pagerAdapter);
        // Binding the pager names the tabs from getPageTitle and keeps tab selection and page
        // selection in step.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)

        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Feeds a ViewPager with one card fragment per MapDownloadDTO, using a list it shares with the
 * caller. getItem builds each page with DownloadMapCardFragment.newInstance and passes a scale, so
 * page 0 starts at full size and every other page starts shrunk. getRootView finds a page's
 * fragment by the tag FragmentPagerAdapter registered it under and returns that fragment's card
 * layout.
 */
package br.evvotec.gisagri.adapters.cardview.downloadmap;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import br.evvotec.gisagri.DTO.MapDownloadDTO;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.components.CardLinearLayout;
import br.evvotec.gisagri.fragments.main.MenuDownloadMaps;

import java.util.List;

public class DownloadMapCarouselAdapter extends FragmentPagerAdapter {

    private MenuDownloadMaps currentActivity;
    private List<MapDownloadDTO> maps;
    private FragmentManager fragmentManager;

    public static final int FIRST_PAGE = 0;
    public static final float BIG_SCALE = 1.0f;
    public static final float SMALL_SCALE = 0.7f;
    /**
     * How much a card grows between the small and full scales: 1.0 - 0.7 = 0.3.
     */
    public static final float DIFF_SCALE = BIG_SCALE - SMALL_SCALE;
    private float scale;
    private CardLinearLayout currentCard = null;
    private CardLinearLayout nextCard = null;

    public DownloadMapCarouselAdapter(MenuDownloadMaps ctx, List<MapDownloadDTO> maps, FragmentManager fm) {
        super(fm);
        this.fragmentManager = fm;
        this.currentActivity = ctx;
        this.maps = maps;
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages.
        return maps != null ? maps.size() : 0;
    }

    public MapDownloadDTO getMapValueAtPosition(int position) {
        return maps != null ? maps.get(position) : null;
    }

    public List<MapDownloadDTO> getValues() {
        return maps;
    }

    public void clear() {
        if (maps != null) {
            maps.clear();
        }
    }

    /**
     * Works only after the page fragment for this position exists and has a view, because the
     * lookup goes through the fragment manager by tag.
     */
    public CardLinearLayout getRootView(int position) {
        String tag = getFragmentTag(position);
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        View view = fragment.getView();
        return (CardLinearLayout) view.findViewById(R.id.map_download_card);

    }

    public void setCur(CardLinearLayout currentCard) {
        this.currentCard = currentCard;
    }

    public void setNext(CardLinearLayout nextCard) {
        this.nextCard = nextCard;
    }

    // Tag under which FragmentPagerAdapter registers the page fragments
    private String getFragmentTag(int position) {
        // For a pager whose id is 42, page 3 gets the tag android:switcher:42:3.
        return "android:switcher:" + currentActivity.pager.getId() + ":" + position;
    }

    @Override
    public Fragment getItem(int position) {
        // Only the first page opens at BIG_SCALE (1.0); every other position opens at SMALL_SCALE
        // (0.7).
        if (position == FIRST_PAGE) {
            scale = BIG_SCALE;
        } else {
            scale = SMALL_SCALE;
        }
        position = position % getCount();
        return DownloadMapCardFragment.newInstance(currentActivity.getContext(), position, maps.get(position), scale);
    }
}

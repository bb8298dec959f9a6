/*
 * Feeds a ViewPager with one card fragment per map, giving the first page the full scale and the
 * rest the small one. It also lets MenuDownloadMaps find a page's card view again through the tag
 * that FragmentPagerAdapter gives each fragment it adds.
 */
package br.evvotec.gisagri.adapters.cardview;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.components.CardLinearLayout;
import br.evvotec.gisagri.fragments.main.menus.MenuDownloadMaps;
import br.evvotec.gisagri.fragments.utils.MapCardFragment;
import br.evvotec.gisagri.models.Map;

import java.util.List;

/**
 * Pager adapter of the legacy download screen, with one MapCardFragment per runtime map. Only the
 * first page is created at full size and every other page starts scaled down.
 */
public class CardCarouselAdapter extends FragmentPagerAdapter {

    /**
     * Its pager field must already be set when getRootView builds a tag from the pager's id.
     */
    private MenuDownloadMaps currentFragment;
    private List<Map> maps;
    private FragmentManager fragmentManager;

    public static final int FIRST_PAGE = 0;
    public static final float BIG_SCALE = 1.0f;
    public static final float SMALL_SCALE = 0.7f;
    /**
     * Shared between calls; getItem overwrites it before each new fragment, so it holds the scale
     * of the last page created.
     */
    private float scale;
    private CardLinearLayout currentCard = null;
    private CardLinearLayout nextCard = null;

    public CardCarouselAdapter(MenuDownloadMaps ctx, List<Map> maps, FragmentManager fm) {
        super(fm);
        this.fragmentManager = fm;
        this.currentFragment = ctx;
        this.maps = maps;
    }

    @Override
    public int getCount() {
        return maps != null ? maps.size() : 0;
    }

    public Map getMapValueAtPosition(int position) {
        return maps != null ? maps.get(position) : null;
    }

    public List<Map> getValues() {
        return maps;
    }

    /**
     * Finds the page by the tag the pager gave its fragment. Null while that page has not been
     * created or has no view.
     */
    public CardLinearLayout getRootView(int position) {
        // The tag must match the one FragmentPagerAdapter builds from the container id and the
        // item id, which by default is the position; e.g. pager id 42 and position 3 give
        // "android:switcher:42:3".
        Fragment fragment = fragmentManager.findFragmentByTag(getFragmentTag(position));
        if (fragment == null || fragment.getView() == null) {
            return null;
        }
        // The fragment's layout must hold a CardLinearLayout with id root, or the cast fails.
        return (CardLinearLayout) fragment.getView().findViewById(R.id.root);
    }

    public void setCur(CardLinearLayout currentCard) {
        this.currentCard = currentCard;
    }

    public void setNext(CardLinearLayout nextCard) {
        this.nextCard = nextCard;
    }

    // Tag under which FragmentPagerAdapter registers the page fragments
    private String getFragmentTag(int position) {
        return "android:switcher:" + currentFragment.pager.getId() + ":" + position;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == FIRST_PAGE) {
            scale = BIG_SCALE;
        } else {
            scale = SMALL_SCALE;
        }
        // For positions below getCount the modulo leaves the position as it is, e.g. 3 % 5 = 3.
        position = position % getCount();
        return MapCardFragment.newInstance(currentFragment.getContext(), position, maps.get(position), scale);
    }
}

/*
 * A tool fragment, hosted by MapActivity, that shows the share options. On attach it reads the
 * activity's work point and registers itself with initTool. On view creation it takes the
 * activity's current map view, installs its own toolbar as the action bar with a title and an up
 * arrow, and makes the options scroll view visible.
 */
package br.evvotec.gisagri.fragments.tools;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import br.evvotec.gisagri.MapActivity;
import br.evvotec.gisagri.R;

import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.mapping.view.MapView;

public class ShareTool extends FragmentTool {

    private MapView mapView;
    private Point currentPoint;

    public static ShareTool newInstance() {

        ShareTool shareTool = new ShareTool();
        shareTool.setArguments(new Bundle());

        return shareTool;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The host must be a MapActivity; this cast throws for any other activity, whereas
        // onAttach checks the type.
        mapView = ((MapActivity) getActivity()).getCurrentMapView();
        View view = inflater.inflate(R.layout.fragment_share_tool, container, false);

        Toolbar toolbar = view.findViewById(R.id.share_toolbar);
        // setHasOptionsMenu lets the fragment receive menu callbacks, including the up arrow
        // enabled below.
        setHasOptionsMenu(true);
        ((MapActivity) getActivity()).setSupportActionBar(toolbar);

        if (((MapActivity) getActivity()).getSupportActionBar() != null) {
            ((MapActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.title_share_tool));
            ((MapActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        NestedScrollView nestedScrollView = view.findViewById(R.id.map_share_options);
        nestedScrollView.setVisibility(View.VISIBLE);

        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // currentPoint is read once at attach time, and the tool registers with the activity only
        // when the host is a MapActivity.
        if (context instanceof MapActivity) {
            MapActivity mapActivity = ((MapActivity) context);
            currentPoint = mapActivity.getWorkPoint();

            mapActivity.initTool(this);
        }
    }

    /**
     * Left empty, so the tool takes no action of its own when back is pressed.
     */
    @Override
    public void onBackPressed() {

    }
}

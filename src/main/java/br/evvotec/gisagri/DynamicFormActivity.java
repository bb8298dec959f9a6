/*
 * Hosts a single DynamicFormFragment in the R.id.frame container. After recreation, onCreate
 * reuses the fragment the manager restored under FORM_TAG; otherwise it creates the fragment and
 * adds it. The Up button asks the fragment to save its data instead of finishing the activity.
 */
package br.evvotec.gisagri;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentTransaction;

import br.evvotec.gisagri.fragments.DynamicFormFragment;

public class DynamicFormActivity extends AppCompatActivity {

  private DynamicFormFragment dynamicFormFragment;
  public final String FORM_TAG = "FORM_TAG";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

    setContentView(R.layout.activity_dynamic_form);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setElevation(0);

    // The fragment manager has already restored the fragment after recreation, so looking it up by
    // tag avoids adding a second copy.
    if (savedInstanceState != null) {
      dynamicFormFragment = (DynamicFormFragment) getSupportFragmentManager().findFragmentByTag(FORM_TAG);
    }
    if (dynamicFormFragment == null) {
      createFrag();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
          // Up is handed to the fragment's save routine; any other menu item returns false.
          dynamicFormFragment.saveFormData();
        return true;
    }
    return false;
  }


  public void createFrag() {

    if (dynamicFormFragment == null) {
      dynamicFormFragment = new DynamicFormFragment();
    }
    getFragmentManager();
    final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    // The tag lets onCreate find this instance again, and the back stack entry lets Back undo the
    // replace.
    transaction.replace(R.id.frame, dynamicFormFragment, FORM_TAG);
    transaction.addToBackStack(FORM_TAG);
    transaction.commit();
  }

  /**
   * Removes the fragment without a back stack entry, so Back does not bring it back.
   */
  public void killFrag() {
    if (dynamicFormFragment != null) {
      final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.remove(dynamicFormFragment);
      transaction.commit();
    }
  }
}

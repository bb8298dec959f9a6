/*
 * Shows the cube rows for one report and one identifier value, and lets the user narrow them with
 * filter chips, sort them by a chosen column and reorder them by drag. onCreate loads the columns
 * and rows from Database, builds the filters from those rows and wires the adapters. Later changes
 * from the filter screen, chip taps or the settings dialog go through changeFilterList and
 * changeDados, which query again using the shared fields currentColunaCubo, currentOrderType and
 * filters. A static callback set through setOnDetailCuboBackPressed runs on every stop and is
 * cleared on destroy.
 */
package br.evvotec.gisagri;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.adapters.listview.CuboFilterValuesAdapter;
import br.evvotec.gisagri.adapters.listview.CuboResultAdapter;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.interfaces.OnDetailCuboBackPressed;
import br.evvotec.gisagri.models.ColunaCubo;
import br.evvotec.gisagri.models.CuboFilter;
import br.evvotec.gisagri.models.CuboFilterValue;
import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.ExceptionManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.Collections;
import java.util.FormatFlagsConversionMismatchException;
import java.util.LinkedList;
import java.util.List;

public class InsightCuboDetailActivity extends AppCompatActivity {
  /**
   * Request code that onActivityResult checks to recognise the result coming back from the filter
   * screen.
   */
  static final int REQUEST_FILTER = 1;

  /**
   * Intent extra keys the caller must supply: the report code as an int, and the map name and
   * identifier value as strings.
   */
  public static String PARAM_CD_CAMPO_IDENTIFICADOR   = "PARAM_CD_CAMPO_IDENTIFICADOR";
  public static String PARAM_CD_RELATORIO             = "PARAM_CD_RELATORIO";
  public static String PARAM_NM_MAPA                  = "PARAM_NM_MAPA";
  public static String PARAM_BACK_PRESSED_CALLBACK    = "PARAM_BACK_PRESSED_CALLBACK";

  /**
   * Static, so every instance shares it and it outlives any one of them; onDestroy sets it back to
   * null.
   */
  public static OnDetailCuboBackPressed onDetailCuboBackPressed;

  private Integer cdRelatorio;
  private String valorCampoIdentificador;
  private ColunaCubo[] colunas;

  /**
   * Built once in onCreate and handed to each chip adapter that changeFilterList creates, so every
   * chip set reacts to taps the same way.
   */
  private CuboFilterValuesAdapter.CuboFilterValuesOnItemClickListener onClickFilterItem;

  /**
   * Column chosen in the settings dialog; while it is null, queries are sent with no column.
   */
  private ColunaCubo currentColunaCubo;
  /**
   * Stays null until the settings dialog sets ASC or DESC.
   */
  private OrderType currentOrderType;
  private RecyclerView recyclerView;
  private RecyclerView recyclerViewFilter;
  public enum OrderType{
    ASC, DESC
  }

  /**
   * Rows currently shown; each changeDados call replaces it, and the statistics screen, the
   * expand/collapse logic and prepareFilters all read it.
   */
  private List<CuboResultAdapter.CuboItem> dados;
  /**
   * Holds one filter per column marked "F"; stays null when there were no columns or no rows at
   * load time.
   */
  private CuboFilter[] filters;
  private TextView txtQtdRegs;



  public static void setOnDetailCuboBackPressed(OnDetailCuboBackPressed onDetailCuboBackPressed){
    InsightCuboDetailActivity.onDetailCuboBackPressed = onDetailCuboBackPressed;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    //Enable vector drawables loaded from resources
    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    setContentView(R.layout.activity_insight_cubo_detail);

    // The getExtras() result is used without a check, so the extras must be present; getInt
    // returns 0 when PARAM_CD_RELATORIO is missing.
    Bundle it = getIntent().getExtras();
    String title = it.getString(PARAM_NM_MAPA);
    cdRelatorio = it.getInt(PARAM_CD_RELATORIO);
    valorCampoIdentificador = it.getString(PARAM_CD_CAMPO_IDENTIFICADOR);

    String fieldIdentify = Database.TABLE_CUBO_INFO.getCampoIdentify(cdRelatorio);
    // Shown in the header text and also passed as the title to the item detail screen.
    final String activityTitle = fieldIdentify + " " + valorCampoIdentificador;

    Toolbar toolbar = findViewById(R.id.toolbar);
    final AppCompatActivity currentActivity = this;
    if (toolbar != null) {
      setSupportActionBar(toolbar);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setTitle(title);
    }

    txtQtdRegs = findViewById((R.id.insight_cubo_txt_qtd_regs));
    TextView txtValue = findViewById(R.id.insight_cubo_txt_value);
    txtValue.setText(activityTitle);

    recyclerView = (RecyclerView) findViewById(R.id.insight_cubo_result_list);
    recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

    recyclerViewFilter = (RecyclerView) findViewById(R.id.insight_cubo_filters);
    recyclerViewFilter.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

    // Tapping a chip disables that same value object in the filter that holds it. The break only leaves
    // the inner loop. Then the chips are rebuilt and the rows queried again with the remaining
    // enabled values.
    onClickFilterItem = new CuboFilterValuesAdapter.CuboFilterValuesOnItemClickListener() {
      @Override
      public void onItemClick(CuboFilterValue filterValue) {
        try {
          for (CuboFilter filter : filters) {
            for (CuboFilterValue value : filter.getValues()) {
              if (value == filterValue) {
                value.setEnable(false);
                break;
              }
            }
          }

          changeFilterList();
          changeDados(currentOrderType, filters);
        } catch (Exception ex) {
          ExceptionManager.writeLog(getClass().getName(), "onCreate", ex);
        }
      }
    };

    // The chip adapter starts with no values; changeFilterList supplies the chips once the filters
    // change.
    CuboFilterValuesAdapter cuboFilterValuesAdapter =
            new CuboFilterValuesAdapter(null,
                    onClickFilterItem);
    recyclerViewFilter.setAdapter(cuboFilterValuesAdapter);


    ItemTouchHelper.Callback callback =
            new ItemTouchHelper.Callback() {
              @Override
              public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Swaps the two entries in the adapter's list and reports a move, so the rows
                // trade places while dragging; nothing is written to the database here.
                List<CuboResultAdapter.CuboItem> items =
                        ((CuboResultAdapter) recyclerView.getAdapter()).getDataCollection();

                Collections.swap(items, viewHolder.getAdapterPosition(), target.getAdapterPosition());

                ((CuboResultAdapter) recyclerView.getAdapter()).setDataCollection(items);
                recyclerView.getAdapter().notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());

                return true;
              }

              // Left empty because getMovementFlags never enables swiping.
              @Override
              public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

              }

              @Override
              public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // All four directions are allowed for dragging only, and no swipe flags are given.
                int dragFlags =
                        ItemTouchHelper.UP
                                | ItemTouchHelper.DOWN
                                | ItemTouchHelper.START
                                | ItemTouchHelper.END;
                return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, dragFlags);
              }
            };

    ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
    itemTouchHelper.attachToRecyclerView(recyclerView);

    // prepareFilters reads each row's values by the same index as colunas, so the columns are
    // trimmed for this identifier before any row is read.
    colunas = Database.TABLE_COLUNA_CUBO.getHeadersFromRelatorio(cdRelatorio);
    colunas = Database.TABLE_GIS_CUBO.removeAbsentColumns(colunas, cdRelatorio, valorCampoIdentificador);

    // The first load uses no sort column, no order and no filters.
    dados = Database.TABLE_GIS_CUBO.queryCuboAsList(cdRelatorio, valorCampoIdentificador, null, null, null);

    // Filters are built only when both columns and rows exist; otherwise filters stays null and
    // the filter button shows the no-filter message.
    if (colunas != null && colunas.length > 0 && dados != null && dados.size() > 0){
      prepareFilters();
    }
    formatTextQtd();


    CuboResultAdapter.OnItemClickListener listener = new CuboResultAdapter.OnItemClickListener() {
      @Override
      public void onItemClick(CuboResultAdapter.CuboItem item) {
        Intent intent = new Intent(currentActivity, CuboItemDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("PARAM_TITLE", activityTitle);
        bundle.putSerializable("PARAM_COLUMNS", colunas);
        bundle.putSerializable("PARAM_VALUES", item.getValues());
        intent.putExtras(bundle);

        startActivity(intent);
      }
    };

    recyclerView.setAdapter(new CuboResultAdapter(colunas, dados, listener, itemTouchHelper));

    FloatingActionButton fab = findViewById(R.id.insight_cubo_filter);
    fab.setOnClickListener(view -> {
      // The checks run in this order, so a missing filter list is reported before missing data.
      if (filters == null || filters.length == 0) {
        DialogUtils.showAlertDialog(getString(R.string.cubo_filtros), getString(R.string.cubo_no_filter), getFragmentManager());
        return;
      }

      if (dados == null || dados.size() == 0) {
        DialogUtils.showAlertDialog(getString(R.string.cubo_filtros), getString(R.string.cubo_no_data), getFragmentManager());
        return;
      }

      openFilterActivity();
    });

    fab = findViewById(R.id.insight_cubo_statistics);
    fab.setOnClickListener(view -> openStatistics(view));
  }

  @Override
  protected void onStop() {
    // Runs on every stop, not only after a back press; for example, it also runs when a screen
    // started here fully covers this one.
    if (onDetailCuboBackPressed != null) {
      onDetailCuboBackPressed.onBackPressed();
    }
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    if (onDetailCuboBackPressed != null) {
      onDetailCuboBackPressed = null;
    }

    super.onDestroy();
  }

  /**
   * Uses the singular string for exactly one row and the plural one otherwise, passing the count
   * as text; for example, 3 rows gives cubo_qtd_registros formatted with "3". With no rows the
   * label is hidden and its text cleared. If the format fails, the visibility is already set but
   * the text is left as it was.
   */
  private void formatTextQtd(){
    try {
      String text = "";
      if (dados == null || dados.size() == 0) {
        txtQtdRegs.setVisibility(View.GONE);
      } else if (dados.size() == 1) {
        txtQtdRegs.setVisibility(View.VISIBLE);
        text = String.format(getString(R.string.cubo_qtd_registro), dados.size() + "");
      } else {
        txtQtdRegs.setVisibility(View.VISIBLE);
        text = String.format(getString(R.string.cubo_qtd_registros), dados.size() + "");
      }
      txtQtdRegs.setText(text);
    }catch(FormatFlagsConversionMismatchException e){
      e.printStackTrace();
    }
  }

  /**
   * Sends the current filters array; the edited array comes back through onActivityResult with
   * REQUEST_FILTER.
   */
  private void openFilterActivity(){
    Intent intent = new Intent(this, CuboFilterActivity.class);
    Bundle bundle = new Bundle();
    bundle.putSerializable("FILTER", filters);
    intent.putExtras(bundle);

    startActivityForResult(intent, REQUEST_FILTER);
  }

  /**
   * Opens statistics only when there are rows and at least one numeric column; otherwise it shows
   * the same snackbar message in both cases.
   */
  private void openStatistics(View view){
    if (dados == null || dados.size() == 0) {
      Snackbar.make(view, getString(R.string.statistics_no_data), Snackbar.LENGTH_LONG)
              .setAction("Action", null).show();

      return;
    }

    // A column qualifies when its type starts, ignoring case, with NUMBER, DOUBLE, FLOAT or
    // NUMERIC; for example, "numeric(10,2)" matches NUMERIC and "varchar" matches none.
    List<ColunaCubo> satisticsColumns = new LinkedList<ColunaCubo>();
    for (ColunaCubo col : colunas) {
      if (col.getTypeCol().toUpperCase().startsWith("NUMBER") ||
              col.getTypeCol().toUpperCase().startsWith("DOUBLE") ||
              col.getTypeCol().toUpperCase().startsWith("FLOAT") ||
              col.getTypeCol().toUpperCase().startsWith("NUMERIC")) {
        satisticsColumns.add(col);
      }
    }

    if (satisticsColumns.size() == 0) {
        Snackbar.make(view, getString(R.string.statistics_no_data), Snackbar.LENGTH_LONG)
                .setAction("Action", null).show();

        return;
    }

    // Passes all rows, all columns and the numeric subset, so the statistics screen can relate the
    // subset to the full row values.
    Intent intent = new Intent(this, CuboStatisticsActivity.class);
    Bundle bundle = new Bundle();
    bundle.putSerializable("DATA", dados.toArray(new CuboResultAdapter.CuboItem[]{}));
    bundle.putSerializable("ALL_COLUMNS", colunas);
    bundle.putSerializable("COLUMNS", satisticsColumns.toArray(new ColunaCubo[]{}));
    intent.putExtras(bundle);

    startActivity(intent);
  }

  /**
   * Gathers the enabled values of every non-null filter into one flat chip list, then swaps in a
   * new adapter built from that list.
   */
  private void changeFilterList(){
    List<CuboFilterValue> values = new LinkedList<CuboFilterValue>();
    for (CuboFilter filter : filters){
      if (filter != null){
        for (CuboFilterValue value : filter.getValues()){
          if (value.isEnable()) {
            values.add(value);
          }
        }
      }
    }

    CuboFilterValuesAdapter cuboFilterValuesAdapter =
            new CuboFilterValuesAdapter(values.toArray(new CuboFilterValue[values.size()]),
                    onClickFilterItem);
    recyclerViewFilter.setAdapter(cuboFilterValuesAdapter);
    recyclerViewFilter.getAdapter().notifyDataSetChanged();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_insight_cubo_detail, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    //noinspection SimplifiableIfStatement
    if (id == R.id.action_settings_insight_cubo) {
      showViewSettings();
      return true;
    } else if (id == android.R.id.home){
      finish();
      return true;
    }


    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only an OK result from the filter screen that carries data is handled; any exception becomes
    // an error dialog instead of closing the screen.
    super.onActivityResult(requestCode, resultCode, data);
    try {
      if (requestCode == REQUEST_FILTER && resultCode == RESULT_OK && data != null) {
        Bundle it = data.getExtras();
        // Read as Object[] and cast one element at a time, so the field always holds a
        // CuboFilter[]. A null payload keeps the previous filters, but the chips and rows are
        // still refreshed.
        Object[] ofilters = (Object[]) it.getSerializable(CuboFilterActivity.PARAM_FILTER);
        if (ofilters != null) {
          filters = new CuboFilter[ofilters.length];
          for (int i = 0; i < ofilters.length; i++) {
            filters[i] = (CuboFilter) ofilters[i];
          }
        }

        changeFilterList();
        changeDados(currentOrderType, filters);
      }
    } catch (Exception ex) {
      DialogUtils.showErrorDialog(this, "Error", ex.getMessage());
    }
  }

  /**
   * Queries again using the current column, the given order and filters, then gives the adapter
   * the new rows and updates the count label.
   */
  private void changeDados(OrderType orderType, CuboFilter[] filters) {
    dados = Database.TABLE_GIS_CUBO.queryCuboAsList(cdRelatorio, valorCampoIdentificador, currentColunaCubo, orderType, filters);
    ((CuboResultAdapter) recyclerView.getAdapter()).refreshView(currentColunaCubo, dados);

    formatTextQtd();
  }

  /**
   * Dialog that lets the user pick the display column, the sort order and whether to expand or
   * collapse all rows.
   */
  private void showViewSettings() {
    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    final View viewSettings = getLayoutInflater().inflate(R.layout.dialog_cubo_view_settings, null);
    builder.setView(viewSettings);

    final Spinner viewField = (Spinner) viewSettings.findViewById(R.id.cubo_view_settings_campo);
    if (colunas != null && colunas.length > 0) {
      ArrayAdapter<ColunaCubo> adapter = new ArrayAdapter<ColunaCubo>(this, android.R.layout.simple_spinner_item, colunas);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      viewField.setAdapter(adapter);
    }
    if (currentColunaCubo != null) {
      for (int i = 0; i < colunas.length; i++) {
        if (colunas[i] == currentColunaCubo) {
          viewField.setSelection(i);
          break;
        }
      }
    } else {
      viewField.setSelection(0);
    }
    // Stored right away, before any button is pressed, so even a cancelled dialog leaves the
    // spinner's column as current (the first column when none was chosen before).
    currentColunaCubo = (ColunaCubo) viewField.getSelectedItem();

    final RadioGroup orderSettings = (RadioGroup) viewSettings.findViewById(R.id.cubo_view_settings_ordernar);
    if (currentOrderType != null) {
      orderSettings.check(OrderType.ASC.equals(currentOrderType) ? R.id.cubo_view_sett_ordernar_cres : R.id.cubo_view_sett_ordernar_decres);
    }

    final RadioGroup expandSettings = (RadioGroup) viewSettings.findViewById(R.id.cubo_view_settings_expandir);

    builder.setCancelable(true);

    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            dialog.dismiss();

            ColunaCubo newColunaCubo = (ColunaCubo) viewField.getSelectedItem();
            if (newColunaCubo != currentColunaCubo) {
              currentColunaCubo = newColunaCubo;
            }

            if (orderSettings.getCheckedRadioButtonId() == R.id.cubo_view_sett_ordernar_cres) {
              currentOrderType = OrderType.ASC;
            } else if (orderSettings.getCheckedRadioButtonId() == R.id.cubo_view_sett_ordernar_decres) {
              currentOrderType = OrderType.DESC;
            }

            // Rows are queried again only once an order exists; without one, a new column reaches
            // only the refreshView below.
            if (currentOrderType != null) {
              changeDados(currentOrderType, filters);
            }

            // The expand flags are set on the rows in dados, and the refreshView call that follows
            // redraws them.
            if (expandSettings.getCheckedRadioButtonId() == R.id.cubo_view_settings_expandir_todos) {
              expandAllItems(true);
            } else if (expandSettings.getCheckedRadioButtonId() == R.id.cubo_view_settings_recolher_todos) {
              expandAllItems(false);
            }

            ((CuboResultAdapter) recyclerView.getAdapter()).refreshView(currentColunaCubo, dados);
            break;
          }

          case DialogInterface.BUTTON_NEGATIVE: {
            dialog.dismiss();
            break;
          }
        }
      }
    };


    builder.setPositiveButton(getString(R.string.dlg_cubo_setting_txt_btn_yes), dialogClickListener);
    builder.setNegativeButton(getString(R.string.dlg_cubo_setting_txt_btn_no), dialogClickListener);
    builder.show();
  }

  /**
   * Sets the expanded flag on each row in dados; it does nothing when there are no rows.
   */
  protected void expandAllItems(boolean expand){
    if (dados != null){
      for (CuboResultAdapter.CuboItem item : dados){
        item.setExpanded(expand);
      }
    }
  }

  /**
   * For each column whose getTipAreaVis() is "F", collects that column's distinct non-null values
   * from every row and sorts them into one CuboFilter.
   */
  protected void prepareFilters(){
    List<CuboFilter> filters = new LinkedList<CuboFilter>();
    if (colunas != null && colunas.length > 0){
      for (int i = 0; i < colunas.length; i++){
        ColunaCubo coluna = colunas[i];
        if ("F".equals(coluna.getTipAreaVis())){
          List<CuboFilterValue> uniqueValues = new LinkedList<CuboFilterValue>();
          for (CuboResultAdapter.CuboItem item : dados){
            CuboFilterValue cur = new CuboFilterValue(item.getValues()[i]);
            // Null values are skipped, and duplicates are detected through contains, which relies
            // on how CuboFilterValue defines equality.
            if (cur.getValue() != null && !uniqueValues.contains(cur)){
              uniqueValues.add(cur);
            }
          }

          // Sorts ignoring case; for example, the values "b", "A" and "b" reduce to "b" and "A",
          // which sort to "A", "b".
          Collections.sort(uniqueValues, (o1, o2) -> nullSafeStringComparator(o1.getValue(), o2.getValue()));
          CuboFilter filter = new CuboFilter(coluna, uniqueValues.toArray(new CuboFilterValue[uniqueValues.size()]));
          filters.add(filter);
        }
      }

      // Assigned only when columns exist, so with no columns the field keeps its earlier value.
      this.filters = filters.toArray(new CuboFilter[filters.size()]);
    }
  }

  /**
   * Sorts null before any string and two nulls as equal, and otherwise compares ignoring case; for
   * example, (null, "x") gives -1 and ("x", null) gives 1.
   */
  public static int nullSafeStringComparator(final String one, final String two) {
    if (one == null ^ two == null) {
      return (one == null) ? -1 : 1;
    }

    if (one == null && two == null) {
      return 0;
    }

    return one.compareToIgnoreCase(two);
  }
}

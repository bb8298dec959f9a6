/*
 * Shows one statistic (minimum, maximum, average or sum) for a chosen column of rows passed in
 * through the launching intent. onCreate copies the serialized column and row arrays into typed
 * fields. It then fills a spinner with the selectable columns and a two-column grid with the
 * statistic options, and displays the first option. A spinner selection or a grid click runs
 * showResult again, which finds the spinner column's index by name in allColumns and computes the
 * statistic from each row's value at that index. Any exception is logged and reported in an alert
 * dialog.
 */
package br.evvotec.gisagri;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.adapters.listview.CuboResultAdapter;
import br.evvotec.gisagri.adapters.listview.CuboStatisticsAdapter;
import br.evvotec.gisagri.models.ColunaCubo;
import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.ExceptionManager;

public class CuboStatisticsActivity extends AppCompatActivity {

  /**
   * colunas feeds the spinner, while allColumns gives the order used to index each row's values
   * array, so a column's position there picks its cell in every row.
   */
  private ColunaCubo[]  colunas;
  private ColunaCubo[]  allColumns;
  private CuboResultAdapter.CuboItem[]  dados;

  private RecyclerView  gridOptions;
  private Spinner       columnsOptions;
  private TextView      textValue;
  private TextView      textDescription;

  private CuboStatisticsAdapter.CuboStatisticsOption selectedItem;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

    setContentView(R.layout.activity_cubo_statistics);

    Toolbar toolbar = (Toolbar) findViewById(R.id.statistics_toolbar);
    if(toolbar != null) {
      setSupportActionBar(toolbar);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setTitle(getString(R.string.cubo_statistics_title));
    }

    Bundle extras = getIntent().getExtras();

    // The extras hold plain Object arrays, so each element is cast one by one into a typed array;
    // a missing key leaves the field null.
    Object[] cols = (Object[])extras.getSerializable("COLUMNS");
    if(cols != null) {
      colunas = new ColunaCubo[cols.length];
      for (int i = 0; i < cols.length; i++) {
        colunas[i] = (ColunaCubo) cols[i];
      }
    }
    Object[] allColums = (Object[])extras.getSerializable("ALL_COLUMNS");
    if(allColums != null) {
      allColumns = new ColunaCubo[allColums.length];
      for (int i = 0; i < allColums.length; i++) {
        allColumns[i] = (ColunaCubo) allColums[i];
      }
    }
    Object[] data = (Object[])extras.getSerializable("DATA");
    if(data != null) {
      dados = new CuboResultAdapter.CuboItem[data.length];
      for (int i = 0; i < data.length; i++) {
        dados[i] = (CuboResultAdapter.CuboItem) data[i];
      }
    }

    gridOptions       = (RecyclerView) findViewById(R.id.statistics_grid_options);
    columnsOptions    = (Spinner) findViewById(R.id.statistics_spinner_fields);
    textValue         = (TextView) findViewById(R.id.statistics_text_value);
    textDescription   = (TextView) findViewById(R.id.statistics_text_value_description);

    // Changing the column keeps the current statistic option and only recomputes the value shown.
    columnsOptions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        showResult();
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {
      }
    });

    // A grid click records the chosen option before recomputing, so showResult always reads the
    // latest option.
    CuboStatisticsAdapter.CuboStatisticsOnItemClickListener listener = new CuboStatisticsAdapter.CuboStatisticsOnItemClickListener() {
      @Override
      public void onItemClick(CuboStatisticsAdapter.CuboStatisticsOption item) {
        selectedItem = item;
        showResult();
      }
    };

    GridLayoutManager lm = new GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false);

    gridOptions.setLayoutManager(lm);
    CuboStatisticsAdapter adapter = new CuboStatisticsAdapter(this, listener);
    gridOptions.setAdapter(adapter);
    gridOptions.setHasFixedSize(true);

    if(colunas != null && colunas.length > 0) {
      ArrayAdapter<ColunaCubo> adapterSpinner = new ArrayAdapter<ColunaCubo>(this, android.R.layout.simple_spinner_item, colunas);
      adapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      columnsOptions.setAdapter(adapterSpinner);
    }

    // The first grid option becomes the default, so selectedItem is set before the first
    // showResult runs.
    selectedItem = adapter.getItemAtPosition(0);
    showResult();

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    switch (id) {
      case android.R.id.home:
        finish();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  private void showResult(){
    try {
      // If the spinner holds no columns, getSelectedItem returns null and the exception lands in
      // the catch below, which shows the error dialog.
      Integer pos = getColumnPosition(((ColunaCubo) columnsOptions.getSelectedItem()).getNmCol());
      textValue.setText(calculateStatistic(selectedItem.getID(), pos));
      textDescription.setText(selectedItem.getOptionText());
    }catch(Exception ex){
      ExceptionManager.writeLog("CuboStatisticsActivity", "showResult", ex);
      DialogUtils.showAlertDialog(this,
          getString(R.string.cubo_statistics_erro_title),
          getString(R.string.cubo_statistics_erro_message));
    }
  }

  /**
   * Cells are strings that may use a comma as the decimal separator, and null cells count as 0.
   * For example, with cells "1,5", null and "3": MIN gives 0, MAX 3, SUM 4.5 and AVG 1.5. An
   * unknown ID or a null or negative pos leaves the result at 0.
   */
  private String calculateStatistic(String statisticID, @Nullable  Integer pos){
    float varienceAvg = 0f;
    if(pos != null && pos >= 0) {
      switch (statisticID) {
        case "MIN":
          // MIN and MAX start from the first row's value rather than 0, so an all-positive column
          // still yields its true minimum.
          varienceAvg = dados != null && dados.length > 0 && dados[0].getValues()[pos] != null ? Float.parseFloat(dados[0].getValues()[pos].replace(',', '.')) : 0f;
          for (CuboResultAdapter.CuboItem i : dados) {
            float value = i.getValues()[pos] != null ? Float.parseFloat(i.getValues()[pos].replace(',', '.')) : 0f;
            if (value < varienceAvg) varienceAvg = value;
          }
          break;
        case "MAX":
          varienceAvg = dados.length > 0 && dados[0].getValues()[pos] != null ? Float.parseFloat(dados[0].getValues()[pos].replace(',', '.')) : 0f;
          for (CuboResultAdapter.CuboItem i : dados) {
            float value = i.getValues()[pos] != null ? Float.parseFloat(i.getValues()[pos].replace(',', '.')) : 0f;
            if (value > varienceAvg)
              varienceAvg = value;
          }
          break;
        case "AVG":
          for (CuboResultAdapter.CuboItem i : dados) {
            varienceAvg += i.getValues()[pos] != null ? Float.parseFloat(i.getValues()[pos].replace(',', '.')) : 0f;
          }
          // The divisor counts every row, including rows whose cell was null and added 0.
          varienceAvg = varienceAvg / dados.length;
          break;
        case "SUM":
          for (CuboResultAdapter.CuboItem i : dados) {
            varienceAvg += i.getValues()[pos] != null ? Float.parseFloat(i.getValues()[pos].replace(',', '.')) : 0f;
          }
          break;
      }
    }
    // Concatenation with the empty string yields Java's float text, such as "4.5" or "0.0".
    return "" + varienceAvg;
  }

  /**
   * Linear search by column name that returns the first match; null means the name is absent, and
   * calculateStatistic then reports 0.
   */
  private Integer getColumnPosition(String nm_col){
    for(int i=0; i<allColumns.length; i++){
      if(nm_col.equals(allColumns[i].getNmCol())){
        return i;
      }
    }
    return null;
  }

}

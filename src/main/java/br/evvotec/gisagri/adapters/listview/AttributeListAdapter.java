/*
 * Builds one editable row for each editable attribute field of a feature and picks the row's
 * widget from the field. Positions map through editableFieldIndexes to fields. getItem keeps one
 * AttributeItem per position, so values and the last widget made for a row persist between getView
 * calls. getView gives the type-id field a spinner of feature type names, gives date fields a date
 * button, and gives string, number and decimal fields an EditText, storing the widget on the item
 * so callers can read what was entered. Date buttons open a DatePickerDialog seeded from the
 * button's own text and write the chosen date back through the shared formatter.
 */
package br.evvotec.gisagri.adapters.listview;

import android.app.DatePickerDialog;
import android.content.Context;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.utils.AttributeItem;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.FeatureLayerUtils;

import com.esri.arcgisruntime.data.FeatureType;
import com.esri.arcgisruntime.data.Field;
import com.esri.arcgisruntime.data.GeodatabaseFeatureTable;
import com.esri.arcgisruntime.mapping.view.Graphic;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class AttributeListAdapter extends BaseAdapter{
	
	Context context;

	FeatureType[] types;
	Field[] fields;
	HashMap<String, FeatureType> typeMap;
	String[] typeNames;

	LayoutInflater lInflator;

	/**
	 * Cache of row items with one slot per editable field; getItem fills each slot on first use.
	 */
	AttributeItem[] items;

	String typeIdFieldName;
	
	int[] editableFieldIndexes;

	/**
	 * Used both to show dates on buttons and to parse that text back when a button is clicked, so
	 * both directions use the same format.
	 */
	public DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	
	public GeodatabaseFeatureTable geodatabaseFeature;
	public Graphic graphic;

	public AttributeListAdapter(Context context, Field[] fields,
			FeatureType[] types, String typeIdFieldName) {
		this.context = context;
		this.lInflator = LayoutInflater.from(context);
		this.fields = fields;
		this.types = types;
		this.typeIdFieldName = typeIdFieldName;
		this.editableFieldIndexes = FeatureLayerUtils.createArrayOfFieldIndexes(fields);
		this.typeNames = FeatureLayerUtils.createTypeNameArray(this.types);
		this.typeMap = FeatureLayerUtils.createTypeMapByValue(this.types);

		this.items = new AttributeItem[this.editableFieldIndexes.length];
	}

	@Override
	public int getCount() {
		return this.editableFieldIndexes.length;
	}

	@Override
	public Object getItem(int position) {
		// Position counts only editable fields; for example, if editableFieldIndexes is {0, 2, 5},
		// position 1 reads fields[2].
		int fieldindex = this.editableFieldIndexes[position];
		
		AttributeItem returnItem = this.items[position];
		
		if(returnItem == null){
			returnItem = new AttributeItem();
			returnItem.setField(this.fields[fieldindex]);
			this.items[position]=returnItem;
		}
		
		return this.items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		AttributeItem item = ( AttributeItem) getItem(position);
		
		// A fresh layout is inflated on every call instead of reusing the passed view, and the new
		// widget replaces the one the item held.
		if (item.getField().getName().equals(this.typeIdFieldName)) {
				
			view = this.lInflator.inflate(R.layout.ly_edt_item_spinner, null);
			// The item's value must be a key of typeMap; the matching type's name is then selected
			// in the spinner.
			String typename = 
					this.typeMap.get(item.getValue().toString()).getName();
			Spinner spinner = createSpinnerViewFromArray(view, 
					item.getField(),
					typename,
					this.typeNames);
			item.setView(spinner);
		} else if (FeatureLayerUtils.FieldType.determineFieldType(item.getField()) == FeatureLayerUtils.FieldType.DATE) {
			view = this.lInflator.inflate(R.layout.ly_edt_item_date, null);
			Long dateLong = null;
			if(item.getValue()!=null) {
				// Date values are read as epoch milliseconds, so a non-numeric value throws
				// NumberFormatException; a missing value leaves dateLong null.
				dateLong = Long.parseLong(item.getValue().toString());
			}
			 
			Button button = createDateButtonFromLongValue(view, 
					item.getField(), 
					dateLong);
			item.setView(button);

		} else {
			
			if (FeatureLayerUtils.FieldType.determineFieldType(item.getField()) == FeatureLayerUtils.FieldType.STRING) {
				view = this.lInflator.inflate(R.layout.ly_edt_item_text, null);
				// currentValue prefers the text still in the row's previous EditText, so an edit
				// survives the row being redrawn.
				EditText text = 
						(EditText) createAttributeRow(
								view, item.getField(),
								currentValue(item));
				item.setView(text);
			} else if (FeatureLayerUtils.FieldType.determineFieldType(item.getField()) == FeatureLayerUtils.FieldType.NUMBER) {
				view = this.lInflator.inflate(R.layout.ly_edt_item_number, null);
				EditText edtText = (EditText) createAttributeRow(
						view, item.getField(),
						currentValue(item));
				item.setView(edtText);
			} else if (FeatureLayerUtils.FieldType.determineFieldType(item.getField()) == FeatureLayerUtils.FieldType.DECIMAL) {
				view = this.lInflator.inflate(R.layout.ly_edt_item_decimal, null);
				EditText edtText = (EditText) createAttributeRow(
						view, item.getField(),
						currentValue(item));
				item.setView(edtText);

			} else {
				// A field of any other type gets no row view and no widget on its item.
				view = null;
				item.setView(null);
			}
		
		}
		
		return view;
	}

	public void setGraphic(Graphic graphic) {
		this.graphic = graphic;		
	}
	
	public void setGeodatabaseFeature(GeodatabaseFeatureTable geodatabaseFeature) {
		this.geodatabaseFeature = geodatabaseFeature;		
	}
	
	

	Spinner createSpinnerViewFromArray(View rowView, Field field, Object value, String[] values) {
		TextView label = (TextView) rowView.findViewById(R.id.field_alias_txt);
		Spinner spinner = (Spinner) rowView.findViewById(R.id.field_value_spinner);

		label.setText(field.getAlias());

		spinner.setPrompt(field.getAlias());

		ArrayAdapter<String> adapter = 
				new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item, values);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinner.setAdapter(adapter);

		// getPosition matches by string, so the selected entry is the type name equal to the
		// value's toString.
		int position = adapter.getPosition(value.toString());

		spinner.setSelection(position);

		return spinner;
	}


	Button createDateButtonFromLongValue(View rowView, Field field, Long longVal ) {
		TextView label = (TextView) rowView.findViewById(R.id.field_alias_txt);
		Button button = 
				(Button) rowView.findViewById(R.id.field_date_btn);
		
		label.setText(field.getAlias());
		
		// A null value shows the current date and time on the button; nothing is written back to
		// the item here.
		if(longVal==null){
			Date date = new Date();
			longVal = Long.valueOf(date.getTime());
			button.setText( formatter.format(longVal));
		} else {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(longVal);
			button.setText(formatter.format(calendar.getTime()));
		}
		addListenersToDateButton(button);
        
		return button;
	}

	private Object currentValue(AttributeItem item) {
		if (item.getView() instanceof EditText) {
			return ((EditText) item.getView()).getText().toString();
		}
		return item.getValue();
	}

	View createAttributeRow(View rowView, Field field , Object value) {
		TextView label = (TextView) rowView.findViewById(R.id.field_alias_txt);
		EditText textBox = (EditText) rowView.findViewById(R.id.field_value_txt);
		
		label.setText(field.getAlias());

		// A length of zero or less means no length filter is applied.
		if (field.getLength() > 0) {
			textBox.setFilters(
					new InputFilter[] {new InputFilter.LengthFilter(field.getLength())});
		}
		
		// Text is set only into an empty box, which is how the value reaches a freshly inflated
		// row.
		if( textBox.getText() == null || textBox.getText().toString().isEmpty() ) {
			if(value != null) {
				textBox.setText(value.toString(),TextView.BufferType.EDITABLE);
			} else {
				textBox.setText("",TextView.BufferType.EDITABLE);
			}
		}

		return textBox;
		
	}
	
	void addListenersToDateButton(Button button) {
		DatePickerDialog.OnDateSetListener listener = new ListOnDateSetListener(button);

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {		
				
				Calendar date = Calendar.getInstance();
				// The formatter parses into this calendar's settings; if the button text does not
				// parse, the error is logged and the calendar keeps the current date.
				formatter.setCalendar(date);
				try {
					Button b = (Button) view;
					date.setTime(formatter.parse(b.getText().toString()));
				} catch (ParseException e) {
					ExceptionManager.writeLog(getClass().getName(),"addListenersToDateButton",e);
				}

				// Calendar months count from 0, as DatePickerDialog also expects, so month is
				// passed through unchanged.
				int year = date.get(Calendar.YEAR);
				int month = date.get(Calendar.MONTH);
				int day = date.get(Calendar.DAY_OF_MONTH);
				
				DatePickerDialog dialog = new DatePickerDialog(context, listener,year,month,day);
				
				dialog.show();

			}
		});
	}

	class ListOnDateSetListener implements DatePickerDialog.OnDateSetListener {
		Button button;

		public ListOnDateSetListener(Button button) {
			this.button = button;
		}

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			Calendar calendar = Calendar.getInstance();
			// Only year, month and day are set, so the time of day stays at the moment of picking
			// before the formatted result replaces the button text.
			calendar.set(year, monthOfYear, dayOfMonth);
			button.setText(formatter.format(calendar.getTime()));
			
		}
	}

}

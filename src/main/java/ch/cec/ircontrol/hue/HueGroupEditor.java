/*
 * Form for one HueGroup: its name, its group type, a room type used only for rooms, and its member
 * lights. bind builds the fields and a SelectionPanel whose add button picks a HueLight from a
 * device dialog and whose delete button drops the selected one. populate loads the group's values
 * into the form. isInputValid requires a name, and at least one light for a Room or two for a
 * LightGroup. onConfirm writes everything back and replaces the group's lights with the list
 * contents.
 */
package ch.cec.ircontrol.hue;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.controls.ComboBox.SelectionListener;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.FormBuilder.FieldType;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DeviceEditor;
import ch.cec.ircontrol.setup.SelectionPanel;
import ch.cec.ircontrol.setup.SetupMode;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.setup.dialogs.DeviceListDialog;
import ch.cec.ircontrol.widget.DisplayScaler;

public class HueGroupEditor extends DeviceEditor {
	
	private HueGroup group;
	private EditText nameField;
	private ComboBox typeBox;
	private ComboBox roomTypeBox;
	private SelectionPanel lightsPanel;
	/**
	 * Holds the working list of member lights. The group only receives it in onConfirm.
	 */
	private SelectableArrayAdapter<HueLight> lightsAdapter;

	public HueGroupEditor(HueGroup group) {
		super(group);
		this.group = group;
	}
	
	@Override
	public void onConfirm() {
		// Name and lights are always overwritten.
		super.onConfirm();
		group.setName(nameField.getText().toString());
		// The enum constant name ("LightGroup" or "Room") is stored, not its display label;
		// populate reads it back with GroupType.valueOf, so the two must stay in step.
		group.setType(((GroupType)typeBox.getSelectedItem()).name());
		// The group class is written only for a Room with a room type chosen. Switching to
		// LightGroup leaves any earlier class on the group unchanged. populate matches the stored
		// value against Room.getLabel, so the round trip works only if toString and getLabel
		// agree.
		if (GroupType.Room.equals(typeBox.getSelectedItem()) && roomTypeBox.getSelectedItem() != null) {
			group.setGroupClass(roomTypeBox.getSelectedItem().toString());
		}
		// Keeps the adapter's display order.
		HueLight[] lights = new HueLight[lightsAdapter.getCount()];
		for (int i=0; i<lights.length; i++) {
			lights[i] = lightsAdapter.getItem(i);
		}
		group.setLights(lights);
	}
	
	@Override
	public void bind(final FormBuilder builder) {
		super.bind(builder);
		// The id cannot be edited here.
		setIdEnabled(false);
		builder.addLabel("Name");
		nameField = builder.addEditText(FieldType.text);
		builder.setFieldBackground(nameField, true);
		builder.newRow();
		
		builder.addLabel("Group type");
		typeBox = builder.addSlider();
		typeBox.setInput(GroupType.values());
		builder.newRow();
		
		// An existing group keeps its type. Only a new group gets the highlighted, editable type
		// field.
		if (SetupMode.edit.equals(getEditState())) {
			typeBox.setEnabled(false);
		} else {
			builder.setFieldBackground(typeBox, true);
		}
		
		typeBox.addSelectionListener(new SelectionListener() {
			@Override
			public void onSelectionChanged(Object item, int index) {
				// Choosing LightGroup disables the room type and clears it, so onConfirm skips
				// setGroupClass.
				if (GroupType.Room.equals(typeBox.getSelectedItem())) {
					roomTypeBox.setEnabled(true);
					builder.setFieldBackground(roomTypeBox, true);
				} else {
					roomTypeBox.setEnabled(false);
					builder.setFieldBackground(roomTypeBox, false);
					roomTypeBox.setSelectedItem(null);
				}
				
			}
		});
		
		builder.addLabel("Room type");
		roomTypeBox = builder.addSlider();		
		roomTypeBox.setInput(Room.values());
		builder.setFieldBackground(roomTypeBox, true);
		builder.newRow();
		
		final Activity activity = IRControlApplication.getCurrentActivity();
		
		lightsAdapter = new SelectableArrayAdapter<HueLight>(activity, R.layout.listitem) {
		 	@Override
		  	public View createView(int position, ViewGroup parent) {
				// Each row shows three labels: the light's name top left, its gateway id to the
				// right (trimmed from the start when too long), and its subtitle below the name.
				HueLight group = getItem(position);
		 		RelativeLayout layout = new RelativeLayout(parent.getContext());
				layout.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(65)));

				TextView topLabel = new TextView(layout.getContext());
				topLabel.setText(group.getName());
				topLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
				topLabel.setTextColor(Color.BLACK);
				RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				topParams.setMargins(DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(3), 0, 0);
				topLabel.setLayoutParams(topParams);
				layout.addView(topLabel);
				
				TextView midLabel = new TextView(layout.getContext());
				midLabel.setText(group.getGatewayId());
				midLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
				midLabel.setMaxLines(1);
				midLabel.setEllipsize(TextUtils.TruncateAt.START);
				midLabel.setTextColor(Color.BLACK);
				RelativeLayout.LayoutParams midParams = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				midParams.setMargins(DisplayScaler.scaleValue(270), DisplayScaler.scaleValue(3), 10, 0);
				midLabel.setLayoutParams(midParams);
				layout.addView(midLabel);
				
				TextView bottomLabel = new TextView(layout.getContext());
				bottomLabel.setText(group.getSubtitle());
				bottomLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(16));
				bottomLabel.setTextColor(Color.BLACK);
				RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				bottomParams.setMargins(DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(32), 0, 0);
				bottomLabel.setLayoutParams(bottomParams);
				layout.addView(bottomLabel);
				
				return layout;
			}			
		 };
		
		 lightsPanel = new SelectionPanel("HUE Lights") {			 	
			 @Override
				public void onItemSelected(Object item) {
				 	super.onItemSelected(item);
					// Edit and delete are usable only while a light is selected. The edit button
					// is hidden below anyway.
					getEditButton().setEnabled(item != null);
					getDeleteButton().setEnabled(item != null);
				}
			};
			// The panel is 550 scaled units wide and sits just below the form's current top
			// offset.
			lightsPanel.buildWithMargins(
					builder.getContainer(), DisplayScaler.scaleValue(10), builder.getTopOffset() + DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(550), LayoutParams.MATCH_PARENT, true);
		
		lightsPanel.setItemAdapter(lightsAdapter);
		
		lightsPanel.getEditButton().setVisibility(View.INVISIBLE);
		lightsPanel.applyMargins();	
		
		lightsPanel.getAddButton().setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick(View view) {
				Activity activity = IRControlApplication.getCurrentActivity();
				DeviceListDialog dialog = new DeviceListDialog(activity, DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(130)) {
					@Override
					public void onConfirm() {
						super.onConfirm();						
						// The cast holds because the dialog loads only HueLight devices. No
						// duplicate check is made, so the same light can be added twice.
						HueLight device = (HueLight) getSelectedDevice();
						lightsAdapter.add(device);
						builder.refresh();
					}
				};
				dialog.setDeviceStore(getDeviceManager());
				dialog.showDialog();
				dialog.loadDevices(new Class[] {HueLight.class});				
			}
		});
		
		lightsPanel.getDeleteButton().setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick(View view) {
				HueLight selected = (HueLight)lightsPanel.getSelectedItem();
				// refresh redraws the form after the list changes.
				lightsAdapter.remove(selected);
				builder.refresh();
			}
		});
	}
	
	@Override
	public void populate() {
		super.populate();
		nameField.setText(group.getName());
		// valueOf expects the enum constant name stored by onConfirm. Any other string throws
		// IllegalArgumentException, and null throws NullPointerException.
		GroupType type = GroupType.valueOf(group.getType());
		typeBox.setSelectedItem(type);
		String code = group.getGroupClass();
		// Picks the first room type whose label equals the stored class. With no match, the room
		// type stays unselected.
		for (Room roomType : Room.values()) {
			if (roomType.getLabel().equals(code)) {
				roomTypeBox.setSelectedItem(roomType);
				break;
			}
		}
		lightsAdapter.addAll(group.getLights());		
	}
	
	@Override
	public boolean isInputValid() {
		if (nameField.getText().length()==0) return false;
		// For example, a Room with one light passes this check, while a LightGroup with one light
		// fails.
		if (GroupType.Room.equals(typeBox.getSelectedItem())) {
			if (lightsAdapter.getCount() == 0) return false;
		} else {
		  if (lightsAdapter.getCount() < 2) return false;	
		}
		return super.isInputValid();
	}

	@Override
	public Device2 createDevice() {
		return null;
	}
	
}

/*
 * Edits an HttpCommand through a form: method and protocol selectors, URL and body fields, and a
 * list of response events below them. populate fills the list adapter with copies of the command's
 * handlers. The add, edit and delete buttons change only that list. onConfirm writes the fields
 * through fill and then replaces the command's handlers with the adapter's contents. createCommand
 * applies the same fill to a fresh command, so a new handler or a test sees the typed values
 * without changing the edited command. bind must run before populate, onConfirm, isInputValid or
 * createCommand, because they use the views it creates.
 */
package ch.cec.ircontrol.command;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.setup.SelectionPanel;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.setup.dialogs.ResponseEventDialog;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.util.ArrayList;

/**
 * Editor for an HttpCommand: method, protocol, URL, body and the list of response events. The
 * list is written back to the command only on confirm.
 */
public class HttpCommandEditor extends CommandEditor {

	/**
	 * The same object as the base model, kept typed for the HTTP getters and setters.
	 */
	private HttpCommand command;
	private ComboBox methodSelector;
	private ComboBox protocolSelector;
	private EditText urlInput;
	private EditText bodyInput;
	private SelectionPanel responseList;
	private SelectableArrayAdapter<ResponseHandler> handlerAdapter;

	protected HttpCommandEditor(HttpCommand command) {
		super(command);
		this.command = command;
	}

	@Override
	public void bind(FormBuilder form) {
		super.bind(form);
		form.addLabel("Method");
		methodSelector = form.addSlider();
		// The selector holds the enum constants themselves, which fill casts back to HttpMethod.
		methodSelector.setInput(HttpCommand.HttpMethod.values());
		form.setFieldBackground(methodSelector, true);
		form.newRow();
		form.addLabel("Protocol");
		protocolSelector = form.addSlider();
		protocolSelector.setInput(new String[] { "http://", "https://" });
		form.setFieldBackground(protocolSelector, true);
		form.newRow();
		form.addLabel("URL");
		urlInput = form.addEditText(FormBuilder.FieldType.text);
		form.setFieldBackground(urlInput, true);
		form.newRow();
		form.addLabel("Body");
		bodyInput = form.addEditText(FormBuilder.FieldType.text);
		form.newRow();

		responseList = new SelectionPanel("Response Events") {
			@Override
			public void onItemSelected(Object item) {
				// Edit and Delete are enabled only while an item is selected.
				super.onItemSelected(item);
				responseList.getEditButton().setEnabled(item != null);
				responseList.getDeleteButton().setEnabled(item != null);
			}
		};
		// The panel is 500 by 200 scaled units, placed at the form's current offsets. The top
		// offset moved by 210 at the end of bind leaves 10 units below it for later rows.
		responseList.buildWithMargins(form.getContainer(), form.getStartOffset(), form.getTopOffset(), DisplayScaler.scaleValue(500),
				DisplayScaler.scaleValue(200), true);
		responseList.getAddButton().setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick(View view) {
				// The handler's command holds the values typed so far, which its Test sends.
				final ResponseHandler handler = ((HttpCommand) createCommand()).newHandler();
				Activity activity = IRControlApplication.getCurrentActivity();
				ResponseEventDialog dialog = new ResponseEventDialog(activity) {
					@Override
					public void onConfirm() {
						super.onConfirm();
						// The handler joins the list only when the dialog is confirmed; a
						// cancelled dialog drops it.
						handlerAdapter.add(handler);
					}
				};
				dialog.showAsDialog(handler);
			}
		});
		responseList.getEditButton().setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick(View view) {
				// The selected copy is edited in place. Invalidating the adapter on confirm
				// redraws the list so a changed expression shows.
				ResponseHandler handler = (ResponseHandler) responseList.getSelectedItem();
				Activity activity = IRControlApplication.getCurrentActivity();
				ResponseEventDialog dialog = new ResponseEventDialog(activity) {
					@Override
					public void onConfirm() {
						super.onConfirm();
						handlerAdapter.notifyDataSetInvalidated();
					}
				};
				dialog.showAsDialog(handler);
			}
		});
		responseList.getDeleteButton().setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick(View view) {
				// The handler leaves only the list; the command keeps it until onConfirm replaces
				// the handlers.
				handlerAdapter.remove((ResponseHandler) responseList.getSelectedItem());
			}
		});
		// Each row is 40 scaled units high and shows the handler's expression in black text at
		// scaled size 18, inset 6 units from the left and 3 from the top.
		handlerAdapter = new SelectableArrayAdapter<ResponseHandler>(form.getContainer().getContext(), R.layout.listitem) {
			@Override
			public View createView(int position, ViewGroup parent) {
				ResponseHandler item = getItem(position);
				RelativeLayout panel = new RelativeLayout(parent.getContext());
				panel.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(40)));
				TextView view = new TextView(panel.getContext());
				view.setText(item.getExpression());
				view.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
				view.setTextColor(Color.BLACK);
				RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				viewParams.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(3), 0, 0);
				view.setLayoutParams(viewParams);
				panel.addView(view);
				return panel;
			}
		};
		responseList.setItemAdapter(handlerAdapter);
		form.setTopOffset(form.getTopOffset() + DisplayScaler.scaleValue(210));
	}

	/**
	 * The list holds copies of the handlers, so the dialogs do not touch the command before
	 * confirm.
	 */
	@Override
	public void populate() {
		super.populate();
		methodSelector.setSelectedItem(command.getMethod());
		protocolSelector.setSelectedItem(command.getProtocol());
		urlInput.setText(command.getUrl());
		bodyInput.setText(command.getBody());
		for (ResponseHandler handler : command.getHandlers()) {
			// The copies still point at the edited command, because ResponseHandler.copy keeps the
			// source's command.
			handlerAdapter.add(handler.copy());
		}
	}

	@Override
	public void onConfirm() {
		super.onConfirm();
		// Runs after the base step has written the command id.
		fill(command);
		ArrayList<ResponseHandler> list = new ArrayList<ResponseHandler>();
		// The adapter's order becomes the command's handler order, and therefore their XML order.
		for (int i = 0; i < handlerAdapter.getCount(); i++) {
			list.add(handlerAdapter.getItem(i));
		}
		command.setHandlers(list.toArray(new ResponseHandler[list.size()]));
	}

	private void fill(HttpCommand target) {
		// A selector with nothing selected leaves the target's value as it is, e.g. GET on a fresh
		// command.
		if (methodSelector.getSelectedItem() != null) {
			target.setMethod((HttpCommand.HttpMethod) methodSelector.getSelectedItem());
		}
		if (protocolSelector.getSelectedItem() != null) {
			target.setProtocol(protocolSelector.getSelectedItem().toString());
		}
		// An empty field gives "". For the body, toXmlFields then writes nothing.
		target.setUrl(urlInput.getText().toString());
		target.setBody(bodyInput.getText().toString());
	}

	@Override
	public boolean isInputValid() {
		// An empty URL is refused before the base check of the command id.
		if (urlInput.getText().length() == 0)
			return false;
		return super.isInputValid();
	}

	/**
	 * A command on the same device with the current form values, without response handlers.
	 */
	@Override
	public Command createCommand() {
		// A separate command on the same device. No handlers are copied, so the result has an
		// empty handler list.
		HttpCommand result = new HttpCommand(command.getRemote());
		result.setCommandId(getInputText());
		fill(result);
		return result;
	}
}

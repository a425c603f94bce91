/*
 * Builds a FormBuilder on a RelativeLayout from Robolectric's application and checks two things.
 * Each change to a field reruns the form's Validatable and passes the result to the
 * OnChangeListener. The input filters of id and IP fields drop any edit the field does not accept
 * and leave the earlier text in place.
 */
package ch.cec.ircontrol.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FormBuilderTest {

	/**
	 * Stays null until onChange is first called, so the assertions also prove that the listener
	 * ran.
	 */
	private Boolean lastValid;

	/** Every change of a field asks the form's validatables and tells the listener whether OK may be pressed. */
	@Test
	public void typingRevalidatesTheForm() {
		FormBuilder builder = new FormBuilder(new RelativeLayout(RuntimeEnvironment.getApplication()));
		final EditText name = builder.addTextInput("");
		builder.setValidatable(new Validatable() {
			@Override
			public boolean isInputValid() {
				return name.getText().length() > 0;
			}
		});
		builder.setOnChangeListener(new FormBuilder.OnChangeListener() {
			@Override
			public void onChange(Validatable validatable, boolean valid) {
				lastValid = valid;
			}
		});
		// setText alone counts as a change; a non-empty name makes the form valid.
		name.setText("Amplifier");
		assertEquals(Boolean.TRUE, lastValid);
		name.setText("");
		assertEquals(Boolean.FALSE, lastValid);
	}

	/** Id fields keep the letters, digits and separators of command names; IP fields only what can become an address. */
	@Test
	public void fieldFiltersKeepOnlyWhatTheFieldTakes() {
		FormBuilder builder = new FormBuilder(new RelativeLayout(RuntimeEnvironment.getApplication()));
		EditText id = builder.addEditText(FormBuilder.FieldType.id);
		id.setText("POWER TOGGLE/2");
		// ";" is not accepted by the id filter, so the text stays as it was, while the space and
		// slash before it are kept.
		id.append(";");
		assertEquals("POWER TOGGLE/2", id.getText().toString());
		EditText ip = new EditText(RuntimeEnvironment.getApplication());
		ip.setFilters(new android.text.InputFilter[] { new IpAddressFilter() });
		ip.setText("127.0.0.");
		assertEquals("127.0.0.", ip.getText().toString());
		// With "256", the last group could not be part of an address, so the filter rejects the
		// whole append.
		ip.append("256");
		assertEquals("127.0.0.", ip.getText().toString());
		assertTrue(IpAddressFilter.isIpAddress("127.0.0.1"));
		// A trailing dot is accepted while typing but is not a complete address.
		assertFalse(IpAddressFilter.isIpAddress("127.0.0."));
	}
}

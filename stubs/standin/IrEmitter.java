package standin;

import android.hardware.IConsumerIrService;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's infrared emitter, for tests: the system's consumer IR service that
 * ConsumerIrManager talks to (Robolectric has none). A test registers it under Context.CONSUMER_IR_SERVICE
 * with Robolectric's ShadowServiceManager.addBinderService; it reports an emitter, its carrier range, and
 * keeps each transmitted frequency and pattern.
 */
public class IrEmitter extends IConsumerIrService.Stub {

	private final List<Integer> frequencies = new ArrayList<Integer>();
	private final List<int[]> patterns = new ArrayList<int[]>();

	@Override
	public boolean hasIrEmitter() {
		return true;
	}

	@Override
	public synchronized void transmit(String packageName, int carrierFrequency, int[] pattern) {
		// Negative durations and callers without TRANSMIT_IR pass here; Android's service rejects
		// both.
		if (carrierFrequency < 30000 || carrierFrequency > 60000 || pattern.length == 0) {
			throw new IllegalArgumentException("carrier out of range or empty pattern");
		}
		frequencies.add(carrierFrequency);
		patterns.add(pattern.clone());
	}

	@Override
	public int[] getCarrierFrequencies() {
		return new int[] { 30000, 60000 };
	}

	public synchronized List<Integer> getFrequencies() {
		return new ArrayList<Integer>(frequencies);
	}

	public synchronized List<int[]> getPatterns() {
		return new ArrayList<int[]>(patterns);
	}
}

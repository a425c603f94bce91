package standin;

import android.content.Context;

import com.sony.remotecontrol.ir.Device;
import com.sony.remotecontrol.ir.IrManager;
import com.sony.remotecontrol.ir.Key;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the IR hardware of a phone with the maker's IR remote-control SDK (com.sony.remotecontrol.ir,
 * which IrManagerFactory hands out), for tests and runs without that phone: one remote registered in the
 * phone's remote app, a TV with instance id 1 and a few keys. Activation reports back on its own thread, as
 * the SDK does; each key the app sends is kept as "instance id:key".
 */
public class SonyIr implements IrManager {

	private static final List<String> sent = new ArrayList<String>();
	private static final List<Device> registered = Arrays.<Device>asList(
			new Remote(1, "TV", "Sony", "POWER", "VOLUME_UP", "VOLUME_DOWN", "MUTE", "CHANNEL_UP", "CHANNEL_DOWN"));

	/** The keys sent through the hardware, oldest first. */
	public static List<String> getSentKeys() {
		synchronized (sent) {
			return new ArrayList<String>(sent);
		}
	}

	@Override
	public void activate(Context context, final Listener listener) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				listener.onActivated(SonyIr.this);
			}
		}, "IR SDK stand-in activation");
		t.setDaemon(true);
		t.start();
	}

	@Override
	public List<Device> getRegisteredDevices() {
		return registered;
	}

	private static class Remote implements Device {
		private final int id;
		private final String name;
		private final String maker;
		private final List<Key> keys = new ArrayList<Key>();

		Remote(int id, String name, String maker, String... keyTypes) {
			this.id = id;
			this.name = name;
			this.maker = maker;
			for (final String type : keyTypes) {
				keys.add(new Key() {
					@Override
					public Object getType() {
						return type;
					}
				});
			}
		}

		@Override
		public int getInstanceId() {
			return id;
		}

		@Override
		public String getDeviceName() {
			return name;
		}

		@Override
		public String getManufacturerName() {
			return maker;
		}

		@Override
		public List<Key> getKeyList() {
			return keys;
		}

		@Override
		public boolean sendKey(Key key) {
			if (key == null || !keys.contains(key)) {
				return false;
			}
			synchronized (sent) {
				sent.add(id + ":" + key.getType());
			}
			return true;
		}
	}
}

/*
 * Stand-in for the native MSClient_SDK (and stlport_shared) library behind the project's JNI bridge
 * com.dornedor.DorneDor_Wrapper: a Robolectric shadow that skips the loadLibrary and answers the native methods
 * against MessageServer, calling the wrapper's own On* methods as the native side does.
 */
package meeting;

import com.dornedor.DorneDor_Wrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(DorneDor_Wrapper.class)
public class ShadowDorneDorWrapper implements MessageServer.Client {

	@RealObject
	private DorneDor_Wrapper real;
	private String id;

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected int Connect(String ip, int port, String aStrReserveInfo, byte iretptype) {
		id = aStrReserveInfo;
		return MessageServer.get().connect(id, this);
	}

	@Implementation
	protected int Disconnect() {
		MessageServer.get().disconnect(id, this);
		return 0;
	}

	@Implementation
	protected int SynchronizeMessage() {
		return MessageServer.get().synchronize(id, this);
	}

	@Implementation
	protected int AddDestinations(String[] aID, int aCount) {
		return MessageServer.get().destinations(this, aID);
	}

	@Implementation
	protected int SendUserMessage(byte[] aMsgBuffer, int aMsgLen, int aMsgTag) {
		return MessageServer.get().send(id, this, java.util.Arrays.copyOf(aMsgBuffer, aMsgLen), aMsgTag);
	}

	public void connected() {
		real.OnConnectSuccess();
	}

	public void failed(int reason) {
		real.OnConnectFail(reason);
	}

	public void message(byte[] data, String from, int tag) {
		real.OnRecvMessage(data, data.length, from.getBytes(), (int) (System.currentTimeMillis() / 1000), tag);
	}

	public void synchronizedAll() {
		real.OnSynchronizeComplete();
	}
}

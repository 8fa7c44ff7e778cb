package ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * AIDL接口代理类的基类。<br>
 * 必须自行提供Stub对应的{@link IBinder}接口描述。<br>
 * 提供了公共方法来新建参数，再提供了{@linkplain #transactChecked(int, Parcel) 同步}和{@linkplain #transactOneway(int, Parcel) 异步}传递方法。<br>
 * 但事务号、参数序列化还是由子类自行填写。
 */
public abstract class InterfaceProxy implements IInterface {
	/**
	 * 实例对象绑定
	 */
	private final IBinder binder;
	/**
	 * IBinder接口的描述
	 */
	private final String descriptor;

	protected InterfaceProxy(IBinder binder, String descriptor) {
		this.binder = binder;
		this.descriptor = descriptor;
	}//-------------------------------------------------------------

	// 参数获取

	/**
	 * 从缓存池中获取一个参数并写入对应接口描述
	 *
	 * @return 参数对象
	 */
	protected final Parcel newParcel() {
		// The parcel comes from the pool, so the transact methods recycle it afterwards.
		Parcel p = Parcel.obtain();
		// The stub checks this token with enforceInterface, so it has to be written before any
		// arguments.
		p.writeInterfaceToken(descriptor);
		return p;
	} // end of newParcel() --------------------------------------

	// 提供绑定

	@Override
	public final IBinder asBinder() {
		return binder;
	} // end of asBinder() ---------------------------------------

	// 提供传递处理，不提供返回值。

	/**
	 * 同步传递此事务，并检查远端异常。
	 */
	protected final void transactChecked(int code, Parcel data)
			throws RemoteException {
		Parcel reply = Parcel.obtain();
		try {
			binder.transact(code, data, reply, 0);

			// Throws again here any exception the remote side wrote into the reply.
			reply.readException();
		} finally {
			// Recycled even when transact fails, so callers must not use data afterwards.
			data.recycle();
			reply.recycle();
		}
	} // end of transactChecked() --------------------------------

	/**
	 * 以oneway方式异步传递此事务。
	 */
	protected final void transactOneway(int code, Parcel data) {
		try {
			// The oneway call goes out with the transaction code given by the subclass.
			binder.transact(code, data, null,
					IBinder.FLAG_ONEWAY);
		} catch (Throwable e) {
			throw rethrowUnchecked(e);
		} finally {
			data.recycle();
		}
	} // end of transactOneway() ---------------------------------

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(
			Throwable throwable) throws T {
		// Generic cast that lets a checked exception such as RemoteException escape without being
		// declared.
		throw (T) throwable;
	} // end of rethrowUnchecked() ------------------------------
} // end of InterfaceProxy class -----------------------------------

/*
 * Wraps one Android BluetoothDevice as a GATT client that connects, discovers services and
 * descriptors, reads, writes and subscribes to characteristics, and reports each result to a
 * Completion. Every GATT request goes into one FIFO queue of GattOperation objects, and only the
 * head runs. Each BluetoothGattCallback result calls completeOperation, which pops the head and
 * starts the next, so the platform never gets a second request while one is outstanding. Connect,
 * disconnect and discover share one stored completion slot. Batch calls count outstanding requests
 * in pending and collect failures in error, and at most one timer at a time guards a caller's
 * completion.
 */
package com.briveto;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

//==========================================================================================
public class Peripheral
//==========================================================================================
{
    /**
     * Context passed to connectGatt when a connection is opened.
     */
    private Context                                context;
    private BluetoothDevice                        device;
    /**
     * GATT client returned by connectGatt. It is null before the first connect and again after
     * reset, so methods that walk its services need a live connection.
     */
    private BluetoothGatt                          gattServer;
    private int                                    state             = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * Single slot for the connect, disconnect or discover caller. complete(int, Object) takes and
     * clears it, so a second such call before the first finishes replaces the earlier caller.
     */
    private Completion                             completion;
    /**
     * Executor given to the last connect from the disconnected state; complete(Completion, int,
     * Object) dispatches every completion on it when set.
     */
    private Executor                               executor;
    /**
     * Shared failure code. It is written by completeOperation for failed operations that carry a
     * completion, by batch callbacks, by the discovery status and by the timer, and batches report
     * it once pending reaches zero.
     */
    private int                                    error;
    /**
     * Whether the current discovery should also read every descriptor after services are found.
     */
    private boolean                                descriptors;
    /**
     * Number of batch requests still outstanding; the batch callback that brings it to zero
     * completes the caller.
     */
    private int                                    pending;
    /**
     * Lazily built flat list of all characteristics across services; null means it must be
     * rebuilt.
     */
    private   ArrayList<BluetoothGattCharacteristic> characteristics   = null;
    /**
     * FIFO of GATT requests. Index 0 is running or about to run, and it stays in the list until
     * its callback calls completeOperation.
     */
    private   ArrayList<GattOperation>               operations;
    /**
     * Notification handlers, each carrying its characteristic as data so findNotificationHandler
     * can match incoming changes.
     */
    private   ArrayList<Completion>                  notifications;
    /**
     * State of the single active timer: the completion it guards, the handler it was posted to,
     * the posted runnable and a label. A non-null timeoutTimer means a timer is armed.
     */
    private   Completion                             timeoutCompletion;
    private   Handler                                timeoutTimer;
    private   Runnable                               timeoutRunnable;
    private   String                                 timeoutTag;
    /**
     * While true, queued operations are not started, which lets a batch enqueue all its requests
     * first.
     */
    private   boolean                                suspended;
    /**
     * Connection priority sent by requestConnectionPriority; it can be changed through
     * setConnectionPriority.
     */
    private   int                                    priority          = BluetoothGatt.CONNECTION_PRIORITY_HIGH;
    /**
     * Minimum gap before an unchanged priority is sent again, compared with differences of
     * System.currentTimeMillis, so in milliseconds.
     */
    private   long                                   PRIORITY_INTERVAL = Util.SECONDS(6);
    /**
     * Time the queue head is held after an accepted priority request before the next request may
     * start.
     */
    private   long                                   PRIORITY_DELAY    = 0;
    /**
     * Priority and time of the last request sent. The values -1 and 0 mean none was sent, so the
     * next request always goes out.
     */
    private   int                                    lastPriority      = -1;
    private   long                                   lastPriorityTime  = 0;
    
    /**
     * Descriptor whose value description() uses as a characteristic's text when no fixed name
     * exists.
     */
    private static final UUID                        USER_DESCRIPTION_UUID = BTUUID("2901");
    private static final Map<UUID, String>           WELLKNOWN_DESCRIPTIONS;

    /**
     * Error codes passed to completions. Each GATT code equals ERROR_GATT_ERROR minus the GATT
     * status that GATT_ERROR(int) maps to it; for example, status 2 gives -102 and status 13 gives
     * -113.
     */
    public static final int ERROR_NOT_CONNECTED                 =  -99;
    public static final int ERROR_GATT_CONNECTION_CONGESTED     = -243;
    public static final int ERROR_GATT_FAILURE                  = -357;
    public static final int ERROR_GATT_ERROR                    = -100;
    public static final int ERROR_GATT_READ_NOT_PERMITTED       = -102;
    public static final int ERROR_GATT_WRITE_NOT_PERMITTED      = -103;
    public static final int ERROR_GATT_INSUFFICIENT_AUTHENTICATION = -105;
    public static final int ERROR_GATT_REQUEST_NOT_SUPPORTED    = -106;
    public static final int ERROR_GATT_INSUFFICIENT_ENCRYPTION  = -115;
    public static final int ERROR_GATT_INVALID_OFFSET           = -107;
    public static final int ERROR_GATT_INVALID_ATTRIBUTE_LENGTH = -113;
    public static final int ERROR_GATT_INSUFFICIENT_AUTHORIZATION = -108;

    /**
     * One queued GATT request. Subclasses override safeRun to issue the platform call. The
     * operation ends only when a callback, or the subclass itself, calls completeOperation, which
     * runs completion with the status.
     */
    static class GattOperation extends SafeRunnable
    {
        /**
         * GATT client captured when the operation was created; safeRun issues its call on this
         * client.
         */
        public BluetoothGatt              server;
        public String                     tag;
        /**
         * Target of the request, such as a characteristic or descriptor, which safeRun casts back.
         */
        public Object                     object;
        public Completion                 completion;
        /**
         * Set by start so the operation is posted to the main loop at most once.
         */
        public boolean                    started;
        
        public GattOperation(BluetoothGatt server, String tag, Object object, Completion completion)
        {
            this.server     = server;
            this.tag        = tag;
            this.object     = object;
            this.completion = completion;
            started         = false;
        }
        
        /**
         * startOperation, completeOperation and suspendOperations can each call start on the same
         * head, for example when a batch resumes while an earlier request is still in flight. The
         * flag keeps the request from being issued twice.
         */
        public synchronized void start()
        {
            if (!started) {
                started = true;
                MainLoop.run(this);
            }
        }
        
        /**
         * Does nothing by default; the queued subclasses supply the actual request.
         */
        @Override
        protected void safeRun() { }
    }
    
    static {
        // Short ids are expanded with BTUUID so lookups match the full UUIDs the platform reports.
        // The map is built once at class load and wrapped unmodifiable.
        HashMap<UUID, String> tmap  = new HashMap<UUID, String>();
        tmap.put(BTUUID("2A00"), "Device Name");
        tmap.put(BTUUID("2A01"), "Appearance");
        tmap.put(BTUUID("2A04"), "Preferred Connection Parameters");
        tmap.put(BTUUID("2A23"), "System ID");
        tmap.put(BTUUID("2A24"), "Model Number");
        tmap.put(BTUUID("2A25"), "Serial Number");
        tmap.put(BTUUID("2A26"), "Firmware Revision");
        tmap.put(BTUUID("2A27"), "Hardware Revision");
        tmap.put(BTUUID("2A28"), "Software Revision");
        tmap.put(BTUUID("2A29"), "Manufacturer Name");
        tmap.put(BTUUID("2A2A"), "IEEE Regulatory");
        tmap.put(BTUUID("2A50"), "PnP ID");
        WELLKNOWN_DESCRIPTIONS = Collections.unmodifiableMap(tmap);
    }

    //---------------------------------------------------------------------
    public Peripheral(Context context, BluetoothDevice device)
    //---------------------------------------------------------------------
    {
        // reset() sets the disconnected state and creates fresh operation and notification lists.
        // No connection is opened until connect is called.
        this.context = context;
        this.device  = device;
        reset();
    }

    //---------------------------------------------------------------------
    public String getName()
    //---------------------------------------------------------------------
    {
        // Returns the device name, "-" when the device reports none, or "***" when there is no
        // device.
        if(device != null){

            if(device.getName() != null) {
                return device.getName();
            }else{
                return "-";
            }
        }else{
            return "***";
        }
    }

    //---------------------------------------------------------------------
    public String getAddress()
    //---------------------------------------------------------------------
    {
        // Returns the device address, or "***" when there is no device, matching getName.
        return device != null ? device.getAddress() : "***";
    }

    //---------------------------------------------------------------------
    private synchronized void reset()
    //---------------------------------------------------------------------
    {
        // Returns to the disconnected state. New lists replace operations and notifications, so
        // queued requests and notification handlers are dropped without being completed. The
        // completion slot, timer and characteristic cache are left as they are.
        state            = BluetoothProfile.STATE_DISCONNECTED;
        gattServer       = null;
        descriptors      = false;
        pending          = 0;
        suspended        = false;
        lastPriority     = -1;
        lastPriorityTime = 0;
        operations       = new ArrayList<GattOperation>();
        notifications    = new ArrayList<Completion>();
    }

    //---------------------------------------------------------------------
    public boolean isConnected()
    //---------------------------------------------------------------------
    {
        return state == BluetoothProfile.STATE_CONNECTED;
    }

    //---------------------------------------------------------------------
    public boolean isConnecting()
    //---------------------------------------------------------------------
    {
        return state == BluetoothProfile.STATE_CONNECTING;
    }

    //---------------------------------------------------------------------
    public boolean isDisconnected()
    //---------------------------------------------------------------------
    {
        return state == BluetoothProfile.STATE_DISCONNECTED;
    }

    //---------------------------------------------------------------------
    public void clearCharacteristics()
    //---------------------------------------------------------------------
    {
        // Drops the cache so the next getCharacteristics call rebuilds it from gattServer.
        characteristics = null;
    }
    
    //---------------------------------------------------------------------
    public List<BluetoothGattCharacteristic> getCharacteristics()
    //---------------------------------------------------------------------
    {
        // Builds the list once from all services, in service order, and reuses it until it is
        // cleared. It needs gattServer to be set, which means after connect.
        // onServicesDiscoveredComplete also clears the cache, so the list follows a new discovery.
        if (characteristics == null) {
            characteristics = new ArrayList<BluetoothGattCharacteristic>();
            for (BluetoothGattService service : gattServer.getServices()) {
                for(BluetoothGattCharacteristic characteristic: service.getCharacteristics()) {
                    characteristics.add(characteristic);
                }
            }
        }
        return characteristics;
    }

    //---------------------------------------------------------------------
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback()
    //---------------------------------------------------------------------
    {
        // Request results are turned into this class's error codes with GATT_ERROR and passed to
        // completeOperation, which pops the queue head. Notifications bypass the queue.
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int nstate)
        {
            // The state change is handled on the main loop. Only a transition out of CONNECTING or
            // DISCONNECTING completes the stored completion; a drop from CONNECTED closes the GATT
            // client and resets the queue without one.
            MainLoop.run(new SafeRunnable()
            {
                @Override
                protected void safeRun()
                {
                    // The old state is read before the new one is stored because the branch
                    // depends on where the change came from. connect and disconnect set CONNECTING
                    // or DISCONNECTING before calling the platform so this check works.
                    int pstate = state;
                    state      = nstate;
                    
                    if (pstate == BluetoothProfile.STATE_CONNECTING) {
                        if (isConnected()) {
                            // The priority request is queued before complete, so it sits at the
                            // head ahead of whatever the caller queues from its completion.
                            requestConnectionPriority();
                            complete(0, this);
                        } else {
                            // close releases the GATT client, then reset nulls gattServer and
                            // empties the queue before the caller learns of the failure.
                            gattServer.close();
                            reset();
                            complete(GATT_ERROR(error,  status), this);
                        }
                    } else if (pstate == BluetoothProfile.STATE_DISCONNECTING) {
                        if (isDisconnected()) {
                            gattServer.close();
                            reset();
                            complete(0, this);
                        } else {
                            complete(GATT_ERROR(error,  status), this);
                        }
                    } else if (pstate == BluetoothProfile.STATE_CONNECTED && isDisconnected()) {
                        gattServer.close();
                        reset();
                    }
                }
            });
        }
        
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
        {
            // Status 0 stays 0, and status 5, for example, becomes -105. The MTU operation has no
            // completion, so this only advances the queue.
            completeOperation(GATT_ERROR(status));
        }
        
        // No queued operation waits on this callback, so it pops nothing.
        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status)
        {
        }
        
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            // Completes the discover operation, whose completion runs
            // onServicesDiscoveredComplete.
            completeOperation(GATT_ERROR(status));
        }
        
        @Override
        public void onDescriptorRead (BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            // Completes a descriptor read queued by discoverDescriptors. The value read is kept on
            // the descriptor object, where description() later finds it.
            completeOperation(GATT_ERROR(status));
        }

        @Override
        public void onDescriptorWrite (BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            // Completes the set-notification operation once its descriptor write has finished.
            completeOperation(GATT_ERROR(status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            // The read value is kept on the characteristic object itself. Callers fetch it with
            // getValue, getByteValue or getShortValue after their completion runs.
            completeOperation(GATT_ERROR(status));
        }
        
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            // Completes a write with response queued by writeCharacteristic.
            completeOperation(GATT_ERROR(status));
        }
        
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            // A notification is not a queued request, so it goes straight to the handler
            // registered for this characteristic, with the characteristic as data. With no
            // handler, the change is ignored.
            Completion handler = findNotificationHandler(characteristic);
            if (handler != null) {
                handler.complete(0, characteristic);
            }
        }
    };

    //---------------------------------------------------------------------
    public synchronized void connect(long timeout, Executor executor, Completion completion)
    //---------------------------------------------------------------------
    {
        switch(state) {
            case BluetoothProfile.STATE_CONNECTING:
            case BluetoothProfile.STATE_DISCONNECTING:
                // A connect requested while a connect or disconnect is in progress fails at once
                // with ERROR_BUSY.
                completion.setExecutor(executor).complete(Error.ERROR_BUSY);
                break;
            
            // When already connected, the priority is refreshed and the caller succeeds at once
            // without a new connection.
            case BluetoothProfile.STATE_CONNECTED:
                requestConnectionPriority();
                completion.setExecutor(executor).complete(0);
                break;
                
            // When disconnected, the executor and completion are stored for the state callback.
            // The timer's abort action disconnects, which ends the attempt while the timer reports
            // ERROR_TIMEOUT to the caller.
            default:
                this.executor = executor;
                this.completion = completion;
                startTimeout("connect", timeout, completion, new Runnable() {
                    public void run() { gattServer.disconnect(); }
                });
                // The state must be CONNECTING before connectGatt returns, because
                // onConnectionStateChange uses it as the previous state to decide whether to
                // complete the caller. Passing false for autoConnect asks for a direct connection.
                state = BluetoothProfile.STATE_CONNECTING;
                gattServer = device.connectGatt(context, false, gattCallback);
                break;
        }
    }
    
    //---------------------------------------------------------------------
    public synchronized void setConnectionPriority(int priority, long interval, long delay)
    //---------------------------------------------------------------------
    {
        // Sets the priority, the throttle interval and the post-request delay used by later
        // requestConnectionPriority calls. Priority operations already queued read these fields
        // only when they run.
        this.priority          = priority;
        this.PRIORITY_INTERVAL = interval;
        this.PRIORITY_DELAY    = delay;
    }
    
    //---------------------------------------------------------------------
    public synchronized void setConnectionPriority(int priority)
    //---------------------------------------------------------------------
    {
        // Changes only the priority. Because it differs from lastPriority, the next request sends
        // it even within the interval.
        this.priority = priority;
    }

    //---------------------------------------------------------------------
    public synchronized void requestConnectionPriority()
    //---------------------------------------------------------------------
    {
        // Queued like any other request but with no completion of its own, so the platform is not
        // asked to change priority while another request is outstanding.
        startOperation(new GattOperation(gattServer, "connect-priority", null, null) {
            @Override
            public void safeRun()
            {
                synchronized(Peripheral.this) {
                    // The priority is sent only if it changed or more than PRIORITY_INTERVAL ms
                    // have passed. For example, with the same priority sent 2000 ms ago and an
                    // interval of 6000 ms, nothing is sent and the operation completes at once
                    // with 0.
                    if (priority != lastPriority || System.currentTimeMillis() - lastPriorityTime > PRIORITY_INTERVAL) {
                        lastPriority     = priority;
                        lastPriorityTime = System.currentTimeMillis();
                        
                        // This call has no completion callback here, so this code pops the queue
                        // head itself. On a false return the last-sent values are reset, so the
                        // next request is not skipped, and the operation completes with ERROR_BUSY.
                        if (!server.requestConnectionPriority(priority)) {
                            Log.w(this, "requestConnectionPriority - busy");
                            lastPriority     = -1;
                            lastPriorityTime = 0;
                            completeOperation(Error.ERROR_BUSY);
                        } else {
                            // After an accepted request, the queue head is held for PRIORITY_DELAY
                            // ms before completeOperation lets the next request start.
                            MainLoop.getHandler().postDelayed(new SafeRunnable() {
                                @Override
                                protected void safeRun()
                                {
                                    completeOperation(0);
                                }
                            }, PRIORITY_DELAY);
                        }
                    } else {
                        completeOperation(0);
                    }
                }
            }
        });
    }
    
    //---------------------------------------------------------------------
    public synchronized void requestMtu(int size)
    //---------------------------------------------------------------------
    {
        // Queues an MTU request that onMtuChanged pops. Only a refused call is completed here,
        // with ERROR_GATT_ERROR. With no completion attached, the result reaches no caller.
        startOperation(new GattOperation(gattServer, String.format("request-mtu: %d", size), null, null) {
            @Override
            public void safeRun()
            {
                if (!server.requestMtu(size)) {
                    completeOperation(ERROR_GATT_ERROR);
                }
            }
        });
    }

    //---------------------------------------------------------------------
    public synchronized void disconnect(Completion completion)
    //---------------------------------------------------------------------
    {
        // Only a connected or connecting peripheral is disconnected. In other states nothing
        // happens and completion is not called. When it runs, it overwrites the shared slot,
        // replacing any connect caller still waiting, and the state callback completes it.
        if (state == BluetoothProfile.STATE_CONNECTED || state == BluetoothProfile.STATE_CONNECTING) {
            this.completion = completion;
            state           = BluetoothProfile.STATE_DISCONNECTING;
            gattServer.disconnect();
        }
    }
    
    //---------------------------------------------------------------------
    public synchronized void disconnectAndWait(final long wait, final Completion completion)
    //---------------------------------------------------------------------
    {
        // Whatever the disconnect result, completion is called with 0 after wait ms on the
        // main-loop handler.
        disconnect(new Completion() {
            @Override
            public void completion(int error)
            {
                MainLoop.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        completion.complete(0, this);
                    }
                }, wait);
            }
        });
    }
    
    //---------------------------------------------------------------------
    private synchronized void discoverDescriptors()
    //---------------------------------------------------------------------
    {
        // The queue is held while every descriptor read is enqueued, so pending reaches its full
        // count before any read can finish. Each read's completion records a failure in error, and
        // the last one completes the stored discover caller with that error. With no descriptors,
        // the caller gets 0 straight away.
        suspendOperations(true);
        pending = 0;
        for (BluetoothGattCharacteristic characteristic: getCharacteristics()) {
            for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                ++pending;
                startOperation(new GattOperation(gattServer, String.format("discover-descriptor: %s", key(descriptor.getUuid())), descriptor, new Completion() {
                    public void completion(int error) {
                        synchronized(Peripheral.this) {
                            if (error != 0) Peripheral.this.error = error;
                            if (--pending == 0) Peripheral.this.complete(Peripheral.this.error);
                        }
                    }
                }) {
                    @Override
                    public void safeRun()
                    {
                        if (!server.readDescriptor((BluetoothGattDescriptor)object))
                            completeOperation(ERROR_GATT_ERROR);
                    }
                });
            }
        }
        suspendOperations(false);
        if (pending == 0)
            complete(0);
    }

    //---------------------------------------------------------------------
    private synchronized void onServicesDiscoveredComplete(int status)
    //---------------------------------------------------------------------
    {
        // Stores the status in error so the descriptor batch starts from it. On success, the
        // characteristic cache is dropped so it is rebuilt from the newly discovered services.
        if ((error = status) == 0) {
            characteristics = null;
            if (descriptors)
                 discoverDescriptors();
            else complete(0);
        } else complete(error);
    }
    
    //---------------------------------------------------------------------
    public synchronized void discover(boolean descriptors, boolean force, long timeout, final Completion ucompletion)
    //---------------------------------------------------------------------
    {
        // The caller goes into the shared slot first, so every path below, including the
        // not-connected one, reports through complete(int). Discovery runs only when the client
        // has no services yet or force is set. Otherwise it succeeds at once with the existing
        // services.
        completion = ucompletion;
        if (isConnected()) {
            if (gattServer.getServices().size() == 0 || force) {
                this.descriptors = descriptors;
                startTimeout("discover", timeout, ucompletion, null);
                requestConnectionPriority();
                startOperation(new GattOperation(gattServer, "discover", null, new Completion() {
                    public void completion(int error) { onServicesDiscoveredComplete(error); }
                }) {
                    @Override
                    public void safeRun()
                    { synchronized(Peripheral.this) {
                        // A false return means the request was not started and no callback will
                        // come, so the operation is completed here to free the queue.
                        if (!gattServer.discoverServices())
                            completeOperation(ERROR_GATT_ERROR);
                    }}
                });
            } else complete(0);
        } else complete(ERROR_NOT_CONNECTED);
    }
    
    //---------------------------------------------------------------------
    public synchronized void readCharacteristic(final BluetoothGattCharacteristic characteristic, long timeout, final Completion ucompletion)
    //---------------------------------------------------------------------
    {
        // Fails at once when not connected, or when the characteristic lacks the read property.
        // Otherwise the read is queued behind a priority request and its completion runs when
        // onCharacteristicRead pops it. The tag for service 180a and characteristic 2a29 is
        // read-180a.2a29.
        if (!isConnected()) {
            complete(ucompletion, ERROR_NOT_CONNECTED, characteristic);
        }
        else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
            requestConnectionPriority();
            String tag = String.format("read-%s", keyForCharacteristic(characteristic));
            startTimeout(tag, timeout, ucompletion, null);
            startOperation(new GattOperation(gattServer, tag, characteristic, ucompletion) {
                @Override
                public void safeRun()
                {
                    if (!server.readCharacteristic((BluetoothGattCharacteristic)object))
                        completeOperation(ERROR_GATT_ERROR);
                }
            });
        }
        else complete(ucompletion, ERROR_GATT_READ_NOT_PERMITTED, characteristic);
    }

    //---------------------------------------------------------------------
    public synchronized void readCharacteristic(String key, long timeout, final Completion completion)
    //---------------------------------------------------------------------
    {
        // Resolves a service.characteristic key through getCharacteristic; an unknown key
        // completes with ERROR_NOT_FOUND and no data.
        BluetoothGattCharacteristic characteristic = getCharacteristic(key);
        if (characteristic != null)
             readCharacteristic(characteristic, timeout, completion);
        else complete(completion, Error.ERROR_NOT_FOUND, null);
    }
    
    //---------------------------------------------------------------------
    public synchronized void readCharacteristics(final String[] keys, long timeout, final Completion ucompletion)
    //---------------------------------------------------------------------
    {
        // Reads every readable characteristic whose key is in keys, or all readable ones when keys
        // is null. Each read passes timeout 0, so only the batch timer started here can fire.
        // error and pending are reset first because they are shared fields.
        suspendOperations(true);
        startTimeout("read-*", timeout, ucompletion, null);
        error   = 0;
        pending = 0;
        for (final BluetoothGattCharacteristic characteristic: getCharacteristics()) {
            if (keysContainCharacteristic(keys, characteristic) && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                ++pending;
                readCharacteristic(characteristic, 0, new Completion() {
                    @Override
                    public void completion(int error)
                    {
                        synchronized(Peripheral.this) {
                            // When reading all characteristics, a read the device refuses (status
                            // 2 maps to -102) counts as success instead of failing the batch.
                            if (error == ERROR_GATT_READ_NOT_PERMITTED && keys == null) {
                                error = 0;
                                Peripheral.this.error = 0;
                            }
                            if (error != 0) Peripheral.this.error = error;
                            if (--pending == 0) Peripheral.this.complete(ucompletion, Peripheral.this.error, null);
                        }
                    }
                });
            }
        }
        suspendOperations(false);
        // If nothing matched, the timer is cancelled and the caller gets 0 directly.
        if (pending == 0) {
            cancelTimeout(ucompletion);
            complete(ucompletion, 0, null);
        }
    }
    
    //---------------------------------------------------------------------
    private byte[] bytesForWriteValue(Object value)
    //---------------------------------------------------------------------
    {
        // Strings are read as hex through Util.toBytesFromHex, byte arrays are used as they are,
        // and JSON arrays are cast element by element. For example, [1, 255, 256] becomes 01 FF
        // 00, because the cast keeps the low eight bits; optInt gives 0 for non-numbers. Any other
        // type gives null, which writeValuesEntry treats as nothing to write.
        byte[] bytes = null;
        if (value instanceof String) {
            bytes = Util.toBytesFromHex((String)value);
        }
        else if (value instanceof byte[]) {
            bytes = (byte [])value;
        }
        else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray)value;
            bytes = new byte[array.length()];
            for (int index = 0; index < bytes.length; ++index) {
                bytes[index] = (byte)array.optInt(index);
            }
        }
        return bytes;
    }
    
    //---------------------------------------------------------------------
    public synchronized void writeCharacteristic(final BluetoothGattCharacteristic characteristic, byte[] value, long timeout, final Completion completion)
    //---------------------------------------------------------------------
    {
        // Requires the write or write-without-response property. A null completion selects a write
        // without response; otherwise it is a write with response, reported through
        // onCharacteristicWrite. The value is placed on the characteristic at call time.
        if ((characteristic.getProperties() & (
             BluetoothGattCharacteristic.PROPERTY_WRITE |
             BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
            characteristic.setWriteType(completion != null ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            characteristic.setValue(value);
            requestConnectionPriority();
            String tag = String.format("write-%s", keyForCharacteristic(characteristic));
            startTimeout(tag, timeout, completion, null);
            startOperation(new GattOperation(gattServer, tag, characteristic, completion) {
                @Override
                public void safeRun()
                {
                    if (!server.writeCharacteristic(characteristic))
                        completeOperation(ERROR_GATT_ERROR);
                }
            });
        }
        else complete(completion, ERROR_GATT_WRITE_NOT_PERMITTED, characteristic);
    }
    
    //---------------------------------------------------------------------
    public synchronized void writeCharacteristic(String key, byte[] value, long timeout, final Completion completion)
    //---------------------------------------------------------------------
    {
        // Resolves the key first; an unknown key completes with ERROR_NOT_FOUND and no data.
        BluetoothGattCharacteristic characteristic = getCharacteristic(key);
        if (characteristic != null)
             writeCharacteristic(characteristic, value, timeout, completion);
        else complete(completion, Error.ERROR_NOT_FOUND, null);
    }
    
    //---------------------------------------------------------------------
    public synchronized void writeCharacteristics(final List<JSONObject> values, long timeout, final Completion ucompletion)
    //---------------------------------------------------------------------
    {
        // Writes the entries one after another: each starts only from the completion of the one
        // before, and the first failure ends the chain with that error. An empty list completes
        // with 0.
        if (values.size() > 0) {
            suspendOperations(true);
            startTimeout("write-*",  timeout, ucompletion, null);
            writeValues(values, 0, ucompletion, new Completion() {
                @Override
                public void completion(int error) { Peripheral.this.complete(ucompletion, error, null); }
            });
            suspendOperations(false);
        }
        else complete(ucompletion, 0, null);
    }
    
    //---------------------------------------------------------------------
    private void writeValues(final List<JSONObject> values, final int index, final Completion user_completion, final Completion completion)
    //---------------------------------------------------------------------
    {
        // Reports progress as the share of entries already started plus 0.001, so the first report
        // is above zero. For example, entry 2 of 4 reports 0.501. The next index is written from
        // the current entry's completion.
        if (user_completion != null) user_completion.progress(2, (double)index / (double)values.size() + 0.001);
        writeValuesEntry(values.get(index), new Completion() {
            @Override
            public void completion(int error)
            {
                if (error != 0)
                     completion.complete(error);
                else if (index + 1 < values.size())
                     writeValues(values, index + 1, user_completion, completion);
                else completion.complete(0);
            }
        });
    }
    
    //---------------------------------------------------------------------
    private void writeValuesEntry(final JSONObject entry, final Completion completion)
    //---------------------------------------------------------------------
    {
        // Each entry is a JSON object with value, key and an optional verify flag. A value that
        // bytesForWriteValue cannot convert skips the entry with success.
        final byte[] write_value = bytesForWriteValue(entry.opt("value"));
        if (write_value == null) {
            completion.complete(0);
        }
        else {
            final String key = entry.optString("key");
            BluetoothGattCharacteristic characteristic = getCharacteristic(key);
            // A key that matches no characteristic fails with ERROR_NOT_FOUND. Only characteristics
            // with PROPERTY_WRITE are written here. Ones that allow only write-without-response are
            // skipped with success.
            if (characteristic == null) {
                completion.complete(Error.ERROR_NOT_FOUND);
            }
            else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0) {
                completion.complete(0);
            }
            else {
                // Passes timeout 0 so the batch timer from writeCharacteristics stays the only
                // one. The non-null completion makes this a write with response.
                writeCharacteristic(key, write_value, 0, new Completion() {
                    @Override
                    public void completion(int error)
                    {
                        // If verify is set, the value is read back. A mismatch with the written
                        // bytes completes with ERROR_GATT_VERIFY.
                        if (error != 0)
                             completion.complete(error);
                        else if (!entry.optBoolean("verify"))
                             completion.complete(0);
                        else readCharacteristic(key, 0, new Completion() {
                            @Override
                            public void completion(int error)
                            {
                                if (error != 0)
                                     completion.complete(error);
                                else {
                                    // Compares the value read back with the bytes written, element
                                    // by element.
                                    int result = Arrays.equals(getCharacteristic(key).getValue(), write_value) ? 0 : Error.ERROR_GATT_VERIFY;
                                    completion.complete(result);
                                }
                            }
                        });
                    }
                });
            }
        }
    }
    
    //---------------------------------------------------------------------
    public void setCharacteristicNotification(final BluetoothGattCharacteristic characteristic, final boolean enabled,
    //---------------------------------------------------------------------
                                               final Completion onchange, final Completion completion)
    {
        // Queued as one operation covering both the local enable and the descriptor write, so the
        // operation's completion comes from onDescriptorWrite. The handler list changes only after
        // success, and onchange then receives each change of this characteristic.
        startOperation(new GattOperation(gattServer, "set-notification", characteristic, new Completion() {
            @Override
            public void completion(int error)
            {
                if (error == 0)
                    updateNotifications(characteristic, enabled, onchange);
                if (completion != null) completion.complete(error);
            }
        })
        {
            @Override
            public void safeRun()
            {
                if (!server.setCharacteristicNotification(characteristic, enabled)) {
                    completeOperation(ERROR_GATT_ERROR);
                } else {
                    // The descriptor with short id 2902 is written with the enable or disable
                    // value. Without that descriptor, the local change alone completes the
                    // operation with 0.
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BTUUID("2902"));
                    if (descriptor != null) {
                        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        if (!server.writeDescriptor(descriptor))
                             completeOperation(ERROR_GATT_ERROR);
                    }
                    else completeOperation(0);
                }
            }
        });
    }
    
    //---------------------------------------------------------------------
    public void setCharacteristicNotification(String key, boolean enabled, Completion onchange, Completion completion)
    //---------------------------------------------------------------------
    {
        // An unknown key completes with ERROR_NOT_FOUND without queuing anything.
        BluetoothGattCharacteristic characteristic = getCharacteristic(key);
        if (characteristic != null)
             setCharacteristicNotification(characteristic, enabled, onchange, completion);
        else complete(completion, Error.ERROR_NOT_FOUND, null);
    }
    
    //---------------------------------------------------------------------
    public synchronized void discoverAndReadCharacteristics(boolean descriptors, boolean force, long timeout, final Completion ucompletion)
    //---------------------------------------------------------------------
    {
        // The caller's timer covers both discovery and the reads, while the inner steps pass 0.
        // All characteristics are read (keys null) only after discovery succeeds, and a failure at
        // either step goes straight to the caller.
        startTimeout("discoverAndReadCharacteristics", timeout, ucompletion, null);
        discover(descriptors, force, 0, new Completion() {
            @Override
            public void completion(int error) {
                if (error != 0) Peripheral.this.complete(ucompletion, error, null);
                else readCharacteristics(null, 0, new Completion() {
                    @Override
                    public void completion(int error) { Peripheral.this.complete(ucompletion, error, null); }
                });
            }
        });
    }
    
    //---------------------------------------------------------------------
    public synchronized void connectDiscoverAndReadCharacteristics(final boolean descriptors, final boolean force, long timeout, Executor executor, final Completion ucompletion)
    //---------------------------------------------------------------------
    {
        // Chains connect, discovery and reads under one timer for ucompletion, and the first step
        // to return an error ends the chain with that error.
        startTimeout("connectDiscoverAndReadCharacteristics", timeout, ucompletion, null);
        connect(0, executor, new Completion() {
            @Override
            public void completion(int error) {
                if (error != 0) Peripheral.this.complete(ucompletion, error, null);
                else 
                    discoverAndReadCharacteristics(descriptors, force, 0, new Completion() {
                        @Override
                        public void completion(int error) { Peripheral.this.complete(ucompletion, error, null); }
                    });
            }
        });
    }
    
    //---------------------------------------------------------------------
    public String key(UUID uuid)
    //---------------------------------------------------------------------
    {
        // Takes characters 4 to 7 of the UUID string. For example,
        // 00002a29-0000-1000-8000-00805f9b34fb gives 2a29, so keys are the lower-case 16-bit part.
        return uuid.toString().substring(4, 8);
    }
    
    //---------------------------------------------------------------------
    public String keyForCharacteristic(BluetoothGattCharacteristic characteristic)
    //---------------------------------------------------------------------
    {
        // Joins the service and characteristic keys with a dot, for example 180a.2a29.
        return String.format("%s.%s", key(characteristic.getService().getUuid()), key(characteristic.getUuid()));
    }
    
    //---------------------------------------------------------------------
    public BluetoothGattCharacteristic getCharacteristic(String key)
    //---------------------------------------------------------------------
    {
        // A linear, case-insensitive match over the cached list. If two characteristics share a
        // key, the first in service order wins.
        for (BluetoothGattCharacteristic characteristic : getCharacteristics()) {
            if (keyForCharacteristic(characteristic).equalsIgnoreCase(key))
                return characteristic;
        }
        return null;
    }
    
    //---------------------------------------------------------------------
    public BluetoothGattService getService(String key)
    //---------------------------------------------------------------------
    {
        // Searches gattServer's services directly rather than the cache, so it needs a connected
        // client.
        for (BluetoothGattService service: gattServer.getServices()) {
            if (key(service.getUuid()).equalsIgnoreCase(key))
                return service;
        }
        return null;
    }
    
    //---------------------------------------------------------------------
    private boolean keysContainCharacteristic(String[] keys, BluetoothGattCharacteristic characteristic)
    //---------------------------------------------------------------------
    {
        // A null keys array means every characteristic matches.
        if (keys != null) {
            String key = keyForCharacteristic(characteristic);
            for (String k: keys)
                if (k.equalsIgnoreCase(key)) return true;
            return false;
        }
        return true;
    }

    //---------------------------------------------------------------------
    public static UUID BTUUID(String value)
    //---------------------------------------------------------------------
    {
        // Expands a four-hex-digit short id into a full UUID on the Bluetooth base UUID. For
        // example, 2a00 becomes 00002a00-0000-1000-8000-00805f9b34fb.
        return ParcelUuid.fromString("0000" + value + "-0000-1000-8000-00805f9b34fb").getUuid();
    }
    
    //---------------------------------------------------------------------
    public static String description(BluetoothGattCharacteristic characteristic)
    //---------------------------------------------------------------------
    {
        // Tries the fixed name table first, then the user description descriptor's value decoded
        // with the platform default charset, then the full UUID string. The descriptor value
        // exists only once it has been read, for example by a discovery that includes descriptors.
        String description = WELLKNOWN_DESCRIPTIONS.get(characteristic.getUuid());
        if (description == null) {
            for (BluetoothGattDescriptor descriptor: characteristic.getDescriptors()) {
                if (descriptor.getUuid().equals(USER_DESCRIPTION_UUID) && descriptor.getValue() != null) {
                    description = new String(descriptor.getValue());
                    break;
                }
            }
            if (description == null)
                description = characteristic.getUuid().toString();
        }
        return description;
    }
    
    //---------------------------------------------------------------------
    public byte getByteValue(String key)
    //---------------------------------------------------------------------
    {
        byte result = 0;
        BluetoothGattCharacteristic characteristic = getCharacteristic(key);
        if (characteristic != null) {
            // Reads an unsigned byte at offset 0 and narrows it, so 200 comes back as -56. Returns
            // 0 for an unknown key or a missing value.
            Integer value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            if (value != null) result = value.byteValue();
        }
        return result;
    }
    
    //---------------------------------------------------------------------
    public short getShortValue(String key)
    //---------------------------------------------------------------------
    {
        short result = 0;
        BluetoothGattCharacteristic characteristic = getCharacteristic(key);
        if (characteristic != null) {
            // Reads an unsigned 16-bit little-endian value at offset 0. Bytes FF 80 give 33023,
            // which narrows to -32513.
            Integer value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
            if (value != null) result = value.shortValue();
        }
        return result;
    }
    
    //---------------------------------------------------------------------
    public byte[] getValue(String key)
    //---------------------------------------------------------------------
    {
        // Returns whatever the last read or write left on the characteristic, or null for an
        // unknown key.
        BluetoothGattCharacteristic characteristic = getCharacteristic(key);
        return characteristic != null ? characteristic.getValue() : null;
    }
    
    //---------------------------------------------------------------------
    private int GATT_ERROR(int status)
    //---------------------------------------------------------------------
    {
        // Maps a platform status to a negative code: 0 stays 0, otherwise the result is
        // ERROR_GATT_ERROR minus status. For example, 5 gives -105 and 257 gives -357, matching
        // the ERROR_GATT_ constants.
        return status == 0 ? 0 : ERROR_GATT_ERROR - status;
    }
    
    //---------------------------------------------------------------------
    private int GATT_ERROR(int error, int status)
    //---------------------------------------------------------------------
    {
        return error == error ? GATT_ERROR(status) : error;
    }

    //---------------------------------------------------------------------
    private synchronized void complete(final Completion completion, int error, Object data)
    //---------------------------------------------------------------------
    {
        // A null completion is ignored. The timer is cancelled only when this completion is the
        // one it guards. setData and setError load the result before the completion goes to the
        // executor from connect, or to the main loop's executor if none was given.
        if (completion != null) {
            cancelTimeout(completion);
            if(executor != null){
                executor.execute(completion.setData(data).setError(error));
            }else{
                MainLoop.getExecutor().execute(completion.setData(data).setError(error));
            }
        }
    }

    //---------------------------------------------------------------------
    private synchronized void complete(int error, Object data)
    //---------------------------------------------------------------------
    {
        // Takes and clears the shared slot before dispatch, so a stored completion runs at most
        // once, and a later call with an empty slot does nothing.
        Completion ucompletion = this.completion;
        this.completion        = null;
        complete(ucompletion, error, data);
    }
    
    //---------------------------------------------------------------------
    private synchronized void complete(int error)
    //---------------------------------------------------------------------
    {
        complete(error, null);
    }
    
    //---------------------------------------------------------------------
    private synchronized Completion findNotificationHandler(BluetoothGattCharacteristic characteristic)
    //---------------------------------------------------------------------
    {
        // Matches on the characteristic stored as each handler's data; the first match wins.
        for (Completion completion: notifications) {
            if (completion.getData().equals(characteristic))
                return completion;
        }
        return null;
    }
    
    //---------------------------------------------------------------------
    private synchronized void updateNotifications(BluetoothGattCharacteristic characteristic, boolean enabled, Completion completion)
    //---------------------------------------------------------------------
    {
        if (enabled) {
            // Enabling again adds another handler. Only the first one found handles changes, and a
            // disable removes only that one.
            notifications.add(completion.setData(characteristic));
        }
        else {
            Completion found = findNotificationHandler(characteristic);
            if (found != null) notifications.remove(found);
        }
    }
    
    //---------------------------------------------------------------------
    private synchronized void suspendOperations(boolean suspend)
    //---------------------------------------------------------------------
    {
        // Releasing the hold starts the queue head; start() ignores a head that is already
        // running.
        suspended = suspend;
        if (!suspend && operations.size() > 0) {
            operations.get(0).start();
        }
    }

    //---------------------------------------------------------------------
    private synchronized void startOperation(GattOperation operation)
    //---------------------------------------------------------------------
    {
        // The new operation starts only if it is alone in the queue and the queue is not held.
        // Otherwise it waits for completeOperation.
        operations.add(operation);
        if (operations.size() == 1 && !suspended)
            operation.start();
    }

    //---------------------------------------------------------------------
    private synchronized void completeOperation(int status)
    //---------------------------------------------------------------------
    {
        // Pops the head and runs its completion on the main loop with the status, cancelling the
        // timer if that completion is the timed one. It then starts the next operation unless the
        // queue is held. With an empty queue, for example a callback arriving after a timeout
        // cleared it, it only logs a warning with a stack trace.
        if (operations.size() > 0) {
            GattOperation completed = operations.remove(0);
            if (completed != null && completed.completion != null) {
                cancelTimeout(completed.completion);
                // The error field takes the status of every failed operation that has a
                // completion.
                if (status != 0) error = status;
                MainLoop.run(completed.completion.setError(status));
            }
            if (operations.size() > 0 && !suspended) {
                operations.get(0).start();
            }
        } else Log.w(this, String.format("no-operation: status=%d %s", status, Log.getStackTraceString(new Throwable())));
    }
    
    //---------------------------------------------------------------------
    private synchronized void cancelOperations()
    //---------------------------------------------------------------------
    {
        // Drops all queued operations without completing them, so later platform callbacks find an
        // empty queue.
        operations.clear();
        pending = 0;
    }

    //---------------------------------------------------------------------
    private synchronized void startTimeout(String tag, long timeout, Completion ucompletion, final Runnable operation)
    //---------------------------------------------------------------------
    {
        // Only one timer exists at a time. A timeout of 0, or a timer already armed, leaves the
        // call untimed, so nested steps that pass 0 rely on the outer timer.
        if (timeout != 0 && timeoutTimer == null) {
            timeoutCompletion = ucompletion;
            timeoutTag        = tag;
            timeoutTimer      = MainLoop.getHandler();
            timeoutTimer.postDelayed(timeoutRunnable = new SafeRunnable()
                {
                    @Override
                    public void safeRun()
                    {
                        // When the timer fires, the queue is emptied and the optional abort action
                        // runs. Then ERROR_TIMEOUT is routed to the timed completion through the
                        // completion field. That completion matches timeoutCompletion, so
                        // complete() clears the timer fields and frees the slot for the next timer.
                        cancelOperations();
                        if (operation != null) operation.run();
                        completion = timeoutCompletion;
                        Peripheral.this.complete(error = Error.ERROR_TIMEOUT);
                    }
                }, timeout);
        }
    }
    
    //---------------------------------------------------------------------
    private synchronized void cancelTimeout(Completion ucompletion)
    //---------------------------------------------------------------------
    {
        // Cancels only when called with the completion the timer guards, compared by identity; any
        // other completion leaves the timer armed.
        if (timeoutTimer != null && ucompletion == timeoutCompletion) {
            timeoutTimer.removeCallbacks(timeoutRunnable);
            timeoutRunnable   = null;
            timeoutTimer      = null;
            timeoutCompletion = null;
            timeoutTag        = null;
        }
    }
}

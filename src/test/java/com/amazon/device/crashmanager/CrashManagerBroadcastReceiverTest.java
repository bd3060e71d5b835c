/*
 * Checks that a boot-completed broadcast makes CrashManagerBroadcastReceiver register exactly once
 * with a network optimization manager. The receiver is given a counting fake manager and a
 * MockContext subclass that records startService calls instead of starting anything. The test then
 * asserts on the fake's register count.
 */
package com.amazon.device.crashmanager;

import android.content.ComponentName;
import android.content.Intent;
import android.test.AndroidTestCase;
import android.test.mock.MockContext;
import android.test.suitebuilder.annotation.SmallTest;

import com.amazon.device.nos.NetworkOptimizationManager;
import com.amazon.device.nos.TransferCriteria;

public class CrashManagerBroadcastReceiverTest extends AndroidTestCase {

	private CrashManagerMockContext mMockContext;
	private MockNosManager mMockNosManager;
	
    @Override
    protected void setUp() throws Exception {
        super.setUp();

        mMockContext = new CrashManagerMockContext();
        mMockNosManager = new MockNosManager();
    }

    @Override
    protected void tearDown() throws Exception {
    	super.tearDown();
    }
    
	@SmallTest
    public void testOnReceive_Boot() throws Exception {
		CrashManagerBroadcastReceiver receiver = new CrashManagerBroadcastReceiver();
		receiver.setNetworkOptimizationManager(mMockNosManager);
		
		Intent testIntent = new Intent(Intent.ACTION_BOOT_COMPLETED);
		receiver.onReceive(mMockContext, testIntent);
		
		assertEquals(1, mMockNosManager.getNumRegisters());
	}
	
	/**
	 * register counts each call and returns the criteria's registration ID, or -1 for null
	 * criteria; both deregister methods throw, so a receiver that calls them on boot fails the
	 * test.
	 */
	class MockNosManager implements NetworkOptimizationManager {

		int mNumRegisters = 0;
		
		@Override
		public int register(TransferCriteria transferCriteria) {
			mNumRegisters++;
			return transferCriteria != null ? transferCriteria.getRegistrationID() : -1;
		}

		@Override
		public void deregister(ComponentName componentName, int registrationID) {
			throw new UnsupportedOperationException("Not used for testing.");
		}

		@Override
		public void deregisterAll(ComponentName componentName) {
			throw new UnsupportedOperationException("Not used for testing.");
		}
		
		int getNumRegisters() {
			return mNumRegisters;
		}
	}
	
	class CrashManagerMockContext extends MockContext {

		Intent mStartServiceIntent = null;
		
		@Override
	    public ComponentName startService(Intent service) {
			// Only the latest intent is kept, since each call overwrites the one before. Returning
			// null tells the caller that no service was started.
			mStartServiceIntent = service;
			return null;
	    }
		
		@Override
		public String getPackageName() {
			return CrashUploadService.class.getPackage().toString();
		}
		
		Intent getStartServiceIntent() {
			return mStartServiceIntent;
		}
	}
}

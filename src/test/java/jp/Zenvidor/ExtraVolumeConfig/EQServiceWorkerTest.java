package jp.Zenvidor.ExtraVolumeConfig;

import static org.junit.Assert.assertEquals;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Executors;

import kotlin.coroutines.EmptyCoroutineContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EQServiceWorkerTest {

    @Test
    public void doWorkSucceeds() {
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, Executors.newSingleThreadExecutor(),
                EmptyCoroutineContext.INSTANCE, null, null, null, null);
        EQServiceWorker worker = new EQServiceWorker(RuntimeEnvironment.getApplication(), params);
        assertEquals(ListenableWorker.Result.success(), worker.doWork());
    }
}

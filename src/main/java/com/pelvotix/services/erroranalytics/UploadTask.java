package com.pelvotix.services.erroranalytics;

import android.os.AsyncTask;

import com.pelvotix.services.erroranalytics.datastore.IPayloadStorage;
import com.pelvotix.services.erroranalytics.remoteservice.IRemoteService;

import java.util.Map;

/**
 * Sends every stored payload to its endpoint in the background. A payload leaves storage once the
 * service took it or refused it for good, and stays for the next round on a TemporaryError.
 */
public class UploadTask extends AsyncTask<Void, Void, Void> {

    private final IRemoteService remoteService;
    private final IPayloadStorage storage;

    public UploadTask(IRemoteService remoteService, IPayloadStorage storage) {
        this.remoteService = remoteService;
        this.storage = storage;
    }

    @Override
    protected Void doInBackground(Void... params) {
        for (Map.Entry<String, String> payload : storage.getPayloads().entrySet()) {
            // AsyncTask has a Status of its own, hence the full name
            com.pelvotix.services.erroranalytics.remoteservice.Status status = remoteService.sendPayload(payload.getValue(), storage.getEndpoint(payload.getKey()));
            if (status != com.pelvotix.services.erroranalytics.remoteservice.Status.TemporaryError) {
                storage.remove(payload.getKey());
            }
        }
        return null;
    }
}

// Stand-in for Google Play services' Wearable NodeClient: lists the paired stand-in watch.
package com.google.android.gms.wearable;

import com.dorrotro.stubs.watch.Watch;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class NodeClient {
    NodeClient() {
    }

    /** The nodes the phone is connected to: the paired watch while it is near, else none. */
    public Task<List<Node>> getConnectedNodes() {
        List<Node> nodes = new ArrayList<>();
        Watch watch = Watch.paired();
        if (watch != null) {
            nodes.add(watch);
        }
        return Tasks.forResult(nodes);
    }
}

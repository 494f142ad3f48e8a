/*
 * Stand-in for the Wearable Data Layer (see README): the connected devices, which are the paired
 * device while the client is connected.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.Collections;
import java.util.List;

public class NodeApi {

    static final Node PAIRED_NODE = new Node("paired_node");

    static boolean isConnected(GoogleApiClient client, String nodeId) {
        return client.isConnected() && PAIRED_NODE.getId().equals(nodeId);
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        // Play services lists the devices actually reachable, but this stub gives the one fixed
        // paired node whenever the client is connected, and none otherwise.
        List<Node> nodes = client.isConnected()
                ? Collections.singletonList(PAIRED_NODE) : Collections.<Node>emptyList();
        return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult(nodes));
    }

    public static class GetConnectedNodesResult {
        private final List<Node> mNodes;

        GetConnectedNodesResult(List<Node> nodes) {
            mNodes = nodes;
        }

        public List<Node> getNodes() {
            return mNodes;
        }
    }
}

/*
 * Lays temporary nodes and edges over a base Graph without changing it, so points partway along
 * base edges can take part in routing. Overlay node ids and overlay edge indices continue after
 * the base graph's ranges, and lookups and path helpers tell the two apart by those offsets.
 * insertNode registers a node; if the node lies on an edge, split rebuilds that edge as a chain of
 * overlay edges through every node snapped to it. insertEdge then files each edge by source id and
 * records ramps. Path translation and cost sums mix base and overlay edges by index.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.primitives.BooleanArray;
import de.cm.osm2po.primitives.IntTHashMap;

import java.util.Arrays;
import java.util.Comparator;

public class OverlayGraph {

    private Graph graph;

    /**
     * First overlay node id; any id below it is handled as a base vertex id, and it also sizes
     * vertexRamp.
     */
    private int vertexIdOffset;
    /**
     * First overlay edge index; path entries below it index the base graph's edge arrays.
     */
    private int edgeIdxOffset;

    private int nOverlayEdges;
    private int nOverlayNodes;

    private OverlayEdge[] overlayEdges;
    private OverlayNode[] overlayNodes;

    /**
     * Keyed by edgeIdx. Holds the overlay edge that split stores as the first forward segment or
     * the last reversed one; a later split of the same edge replaces the entry.
     */
    private IntTHashMap<OverlayEdge> edgeRampMap;
    /**
     * Keyed by base edge index: every overlay node inserted on that edge, kept in ascending ratio
     * order.
     */
    private IntTHashMap<OverlayNode[]> snappedNodesMap;
    /**
     * Keyed by source id, whether base or overlay: every overlay edge leaving it, in insertion
     * order.
     */
    private IntTHashMap<OverlayEdge[]> outgoingEdgesMap;

    /**
     * One bit per base vertex, created on first need. A bit is set when an overlay edge with
     * edgeIdx 0 leaves that vertex, so getOutgoingVirtualEdges can return null before touching the
     * map.
     */
    private BooleanArray vertexRamp;

    public OverlayGraph(Graph graph) {
        super();
        if (null == graph) throw new IllegalArgumentException("Graph must not be null");
        this.graph = graph;
        vertexIdOffset = graph.getEdgeEntries().length;
        edgeIdxOffset = graph.getEdgeIds().length;
        nOverlayEdges = 0;
        // Both stores start at 1024 slots and double when full; the counters, not the array
        // lengths, mark the used part.
        overlayEdges = new OverlayEdge[1024];
        nOverlayNodes = 0;
        overlayNodes = new OverlayNode[1024];
        outgoingEdgesMap = new IntTHashMap<OverlayEdge[]>(1024);
        edgeRampMap = new IntTHashMap<OverlayEdge>(1024);
        snappedNodesMap = new IntTHashMap<OverlayNode[]>(1024);
    }

    public Graph getGraph() {
        return graph;
    }

    public int getMaxVertexId() {
        // With no overlay nodes this gives vertexIdOffset - 1.
        return vertexIdOffset + nOverlayNodes - 1;
    }


    public int getMaxEdgeIdx() {
        return edgeIdxOffset + nOverlayEdges - 1;
    }

    /*
    find an overlayNode already inserted before at the same position
     */
    private OverlayNode findEqualNode(OverlayNode overlayNode) {
        // Vertex nodes are never stored, so they have no equal; a node that was already inserted
        // is its own match.
        if (null == overlayNode || overlayNode.isOnVertex()) return null;
        if (overlayNode.isInserted()) return overlayNode;

        if (overlayNode.isOnEdge()) {
            int edgeIdx = overlayNode.getEdgeIdx();
            OverlayNode[] nds = snappedNodesMap.get(edgeIdx);
            if (null == nds) return null;
            for (OverlayNode nd : nds) {
                // Matches only an exactly equal ratio on the same edge, so a node at 0.5 reuses
                // one inserted earlier at 0.5, while 0.5001 gets a new id.
                if (nd.getRatio() == overlayNode.getRatio()) return nd;
            }
        }
        return null;
    }


    public OverlayNode insertNode(OverlayNode overlayNode) {
        if (null == overlayNode) return null;

        // A node on a vertex keeps its vertex id, takes its coordinates from the base arrays and
        // adds nothing to the overlay.
        if (overlayNode.isOnVertex()) {
            overlayNode.setLat(graph.getLats()[overlayNode.getId()]);
            overlayNode.setLon(graph.getLons()[overlayNode.getId()]);
            return overlayNode;
        }

        OverlayNode nd = findEqualNode(overlayNode);
        if (null == nd) {

            nd = overlayNode;

            int nextId = vertexIdOffset + nOverlayNodes;
            int edgeIdx = nd.getEdgeIdx();

            if (nOverlayNodes == overlayNodes.length) {
                overlayNodes = Arrays.copyOf(overlayNodes, overlayNodes.length * 2);
            }
            // Ids follow insertion order: the third new node gets vertexIdOffset + 2. A node that
            // is neither on a vertex nor on an edge also gets an id here but splits nothing.
            nd.setId(nextId);
            overlayNodes[nOverlayNodes++] = nd;

            if (nd.isOnEdge()) {
                OverlayNode[] nds = snappedNodesMap.get(edgeIdx);
                if (null == nds) {
                    nds = new OverlayNode[]{nd};
                } else {
                    int n = nds.length;
                    nds = Arrays.copyOf(nds, n + 1);
                    nds[n] = nd;
                    // Sorting by ratio makes split chain the nodes in order along the edge; a
                    // single node needs no sort.
                    java.util.Arrays.sort(nds, new Comparator<OverlayNode>() {
                        @Override
                        public int compare(OverlayNode o1, OverlayNode o2) {
                            if (o1.getRatio() < o2.getRatio()) {
                                return -1;
                            } else if (o1.getRatio() > o2.getRatio()) {
                                return 1;
                            } else {
                                return 0;
                            }
                        }
                    });
                }
                snappedNodesMap.put(edgeIdx, nds);
                // The map grows only when asked, so each put is followed by this check.
                if (snappedNodesMap.isRehashNeeded()) {
                    snappedNodesMap.rehash();
                }
                // Every new node re-splits the whole edge with all nodes snapped to it so far, not
                // only the new one.
                split(nds);
            }
        }
        return nd;
    }


    public void insertEdge(OverlayEdge overlayEdge) {
        // The index is assigned before storing, so getOverlayEdge(idx) finds the edge at slot idx
        // - edgeIdxOffset.
        overlayEdge.setIdx(edgeIdxOffset + nOverlayEdges);
        if (nOverlayEdges == overlayEdges.length) {
            overlayEdges = Arrays.copyOf(overlayEdges, nOverlayEdges * 2);
        }
        overlayEdges[nOverlayEdges++] = overlayEdge;
        int sourceId = overlayEdge.getSourceId();
        OverlayEdge[] outEdges = outgoingEdgesMap.get(sourceId);
        if (null == outEdges) {
            outEdges = new OverlayEdge[]{overlayEdge};
        } else {
            int n = outEdges.length;
            // Outgoing arrays grow by one per edge by copying, and the new array replaces the map
            // entry.
            outEdges = Arrays.copyOf(outEdges, n + 1);
            outEdges[n] = overlayEdge;
        }
        outgoingEdgesMap.put(sourceId, outEdges);
        if (outgoingEdgesMap.isRehashNeeded()) {
            outgoingEdgesMap.rehash();
        }
        int edgeIdx = overlayEdge.getEdgeIdx();
        // Only edges with edgeIdx 0 that leave a base vertex set a ramp bit; overlay sources are
        // skipped because vertexRamp covers base ids alone.
        if (0 == edgeIdx) {
            if (sourceId < vertexIdOffset) {
                if (null == vertexRamp) {
                    vertexRamp = new BooleanArray(vertexIdOffset);
                }
                vertexRamp.set(sourceId, true);
            }
        }
    }

    public OverlayEdge getOverlayEdge(int virtualIdx) {

        int idx = virtualIdx - edgeIdxOffset;
        // Returns null for base indices and for indices not yet handed out; calcPathLength and
        // calcPathTime rely on that null to fall back to base costs.
        if (idx >= 0 && idx < nOverlayEdges) {
            return overlayEdges[idx];
        }
        return null;
    }

    public OverlayNode getOverlayNode(int virtualId) {
        int idx = virtualId - vertexIdOffset;
        if (idx >= 0 && idx < nOverlayNodes) {
            return overlayNodes[idx];
        }
        return null;
    }

    public OverlayEdge[] getOutgoingOverlayEdges(int sourceId) {
        return outgoingEdgesMap.get(sourceId);
    }

    /**
     * Returns outgoing overlay edges with edgeIdx 0 from a real graph vertex
     */
    public OverlayEdge[] getOutgoingVirtualEdges(int sourceVertexId) {
        // Overlay ids throw. If no ramp bit is set, the result is null rather than an empty array.
        if (sourceVertexId >= vertexIdOffset)
            throw new IllegalArgumentException("OverlayVertexId not supported");
        if (null == vertexRamp) return null;
        if (!vertexRamp.get(sourceVertexId)) return null;

        OverlayEdge[] oes = outgoingEdgesMap.get(sourceVertexId);
        OverlayEdge[] oesFiltered = new OverlayEdge[oes.length];
        int n = 0;
        for (OverlayEdge oe : oes) {
            // Outgoing edges whose edgeIdx values are 0, 5 and 0 give a trimmed array of two.
            if (oe.getEdgeIdx() == 0) oesFiltered[n++] = oe;
        }
        return Arrays.copyOf(oesFiltered, n);
    }


    /**
     * @param edgeIdx
     * @return ramp (OverlayEdge) to edge with specified edgeIdx
     */

    public OverlayEdge getEdgeRamp(int edgeIdx) {
        return edgeRampMap.get(edgeIdx);
    }

    /**
     * split edge in n+1 virtual edges where n=overlayNodes.length
     */

    private void split(OverlayNode[] overlayNodes) {
        int n = overlayNodes.length;
        if (0 == n) return;
        int edgeIdx = overlayNodes[0].getEdgeIdx();
        // With two nodes the chain is source, node, node, target, and i runs 1..3. That gives
        // three forward segments plus a reversed copy of each one that copyReversed returns.
        n = n + 2; // overlay nodes + Source and target node
        int sourceId = graph.getEdgeSourceIds()[edgeIdx];
        int targetId = graph.getEdgeTargetIds()[edgeIdx];
        OverlayNode[] ndChain = new OverlayNode[n];
        System.arraycopy(overlayNodes, 0, ndChain, 1, n - 2);

        ndChain[0] = new OverlayNode(sourceId);
        ndChain[n - 1] = new OverlayNode(targetId);

        for (int i = 1; i < n; i++) {
            OverlayEdge overlayEdge =
                OverlayNode.createOverlayEdge(graph, ndChain[i - 1], ndChain[i]);
            insertEdge(overlayEdge);
            if (1 == i) {
                // The segment leaving the source vertex is stored as a ramp under its edgeIdx.
                edgeRampMap.put(overlayEdge.getEdgeIdx(), overlayEdge);
            }

            // When copyReversed yields null, only the forward segment is added.
            overlayEdge = overlayEdge.copyReversed(graph);
            if (overlayEdge != null) {
                insertEdge(overlayEdge);
                if (n - 1 == i) {
                    // The reversed copy of the last segment, which leaves the target vertex, is
                    // stored as a ramp under its own edgeIdx.
                    edgeRampMap.put(overlayEdge.getEdgeIdx(), overlayEdge);
                }
            }
        }

        if (edgeRampMap.isRehashNeeded()) {
            edgeRampMap.rehash();
        }
    }

    public OverlayEdge[] translatePath(int[] path) {
        return translatePath(this, path);
    }


    public static OverlayEdge[] translatePath(OverlayGraph overlayGraph, int[] path) {
        if (null == path) return null;
        int[] sourceIds = overlayGraph.graph.getEdgeSourceIds();
        int[] targetIds = overlayGraph.graph.getEdgeTargetIds();
        float[] costsKm = overlayGraph.graph.getEdgeCostsKm();
        float[] costsH = overlayGraph.graph.getEdgeCostsH();
        OverlayEdge[] overlayEdges = new OverlayEdge[path.length];

        for (int i = 0; i < path.length; i++) {
            int idx = path[i];
            // Indices at or above edgeIdxOffset come from the overlay store, which gives null if
            // not yet assigned. Lower ones get a fresh OverlayEdge built from the base arrays.
            if (idx >= overlayGraph.edgeIdxOffset) {
                overlayEdges[i] = overlayGraph.getOverlayEdge(idx);
            } else {
                overlayEdges[i] =
                    new OverlayEdge(idx, sourceIds[idx], targetIds[idx], costsKm[idx], costsH[idx],
                        null);
            }
        }
        return overlayEdges;
    }

    public static OverlayEdge[] translatePath(Graph graph, int[] path) {
        // Treats every index as a base edge, so path must hold no overlay index.
        if (null == path) return null;

        int[] sourceIds = graph.getEdgeSourceIds();
        int[] targetIds = graph.getEdgeTargetIds();
        float[] costsKm = graph.getEdgeCostsKm();
        float[] costsH = graph.getEdgeCostsH();
        OverlayEdge[] overlayEdges = new OverlayEdge[path.length];

        for (int i = 0; i < overlayEdges.length; i++) {
            int idx = path[i];
            overlayEdges[i] = new OverlayEdge(idx, sourceIds[idx], targetIds[idx], costsKm[idx],
                costsH[idx], null);
        }
        return overlayEdges;
    }

    public double calcPathLength(int[] path) {
        float[] kms = graph.getEdgeCostsKm();
        double sum = 0;
        for (int i = 0; i < path.length; i++) {
            int edgeIdx = path[i];
            OverlayEdge oe = getOverlayEdge(edgeIdx);
            // For the path {3, edgeIdxOffset} this adds the base km of edge 3 and the km held by
            // the first overlay edge. path must not be null.
            sum += (null == oe) ? kms[edgeIdx] : oe.getKm();
        }
        return sum;
    }

    public double calcPathTime(int[] path) {
        float[] hs = graph.getEdgeCostsH();
        double sum = 0;
        for (int i = 0; i < path.length; i++) {
            int edgeIdx = path[i];
            OverlayEdge oe = getOverlayEdge(edgeIdx);
            // Same lookup as calcPathLength, summing hours instead of kilometres.
            sum += (null == oe) ? hs[edgeIdx] : oe.getH();
        }
        return sum;
    }

}

package com.soltevo.snapfile.model;

import com.soltevo.common.util.CollectionUtils;
import com.soltevo.common.util.Transformer;
import com.soltevo.snapfile.graph.Graph;
import com.soltevo.snapfile.graph.Node;
import com.soltevo.snapfile.graph.NodeFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * This class is responsible for creating graph of StorageComponents (in other words, a tree from the root storage
 * components.)
 */
public class StorageComponentGraphCreator {

    private final String graphName;

    /**
     * Constructs a StorageComponentGraphCreator with "StorageComponentGraph" as the graphName.
     */
    public StorageComponentGraphCreator() {
        this("StorageComponentGraph");
    }

    /**
     * Constructs a StorageComponentGraphCreator with the given name.
     *
     * @param graphName the name used in labeling the graph created
     */
    public StorageComponentGraphCreator(String graphName) {
        this.graphName = graphName;
    }

    /**
     * Creates a graph from the given StorageComponents.
     *
     * This will transform a list of StorageComponents to a list of nodes.  The nodes will contain
     * StorageComponents and the Nodes diskward from the StorageComponent's diskward nodes.
     *
     * @param storageComponents StorageComponents to put in a graph
     * @return a graph from the given StorageComponents
     */
    public Graph<StorageComponent> createGraph(Collection<StorageComponent> storageComponents) {
        // One factory is shared by every node created for this graph, including the diskward
        // children.
        final NodeFactory<StorageComponent> nodeFactory = new NodeFactory<StorageComponent>();
        return new Graph<StorageComponent>(getGraphName(), createNodes(nodeFactory, storageComponents));
    }

    /**
     * Creates a list of nodes from the given StorageComponents.
     *
     * @param nodeFactory node factory used to create nodes from given StorageComponents
     * @param storageComponents StorageComponents to create nodes from
     * @return list of nodes created from given StorageComponents
     */
    private List<Node<StorageComponent>> createNodes(final NodeFactory<StorageComponent> nodeFactory, Collection<StorageComponent> storageComponents) {
        // One node is made per component, in the iteration order of the given collection. An empty
        // collection gives an empty list.
        List<Node<StorageComponent>> nodes = CollectionUtils.transform(storageComponents, new ArrayList<Node<StorageComponent>>(),
                new Transformer<StorageComponent, Node<StorageComponent>>() {
                    @Override
                    public Node<StorageComponent> transform(StorageComponent storageComponent) {
                        return createNode(nodeFactory, storageComponent);
                    }
                });

        return nodes;
    }

    /**
     * Creates a node from the given StorageComponent.
     *
     * @param nodeFactory node factory used to create nodes
     * @param storageComponent the StorageComponent to create a node from
     * @return a node created from the given StorageComponent
     */
    @SuppressWarnings("unchecked")
    private Node<StorageComponent> createNode(NodeFactory<StorageComponent> nodeFactory, StorageComponent storageComponent) {
        // Children are built before their parent by recursing on diskward components. Recursion
        // ends at components with none, such as StorageSystem. A component reached through several
        // parents gets a separate node under each. The unchecked cast only widens the element type
        // for reading, since createNodes never adds to the collection.
        return nodeFactory.create(storageComponent,
                getTopContent(storageComponent), getMiddleContent(storageComponent), getBottomContent(storageComponent),
                createNodes(nodeFactory, (Collection<StorageComponent>) storageComponent.getDiskwardComponents()));
    }

    /**
     * Gets a List<String> that will be placed into the top of the box
     * representing the StorageComponent.
     *
     * @param storageComponent StorageComponent that has data for top container
     * @return List<String> of content for the top of the StorageComponent box
     */
    protected List<String> getTopContent(StorageComponent storageComponent) {
        // Subclasses may override the content hooks. By default the top section shows the
        // component type name.
        return Collections.singletonList(storageComponent.getType().getName());
    }

    /**
     * Gets a List<String> that will be placed into the middle of the box
     * representing the StorageComponent.
     *
     * @param storageComponent StorageComponent that has data for middle container
     * @return List<String> of content for the middle of the StorageComponent box
     */
    protected List<String> getMiddleContent(StorageComponent storageComponent) {
        // The middle section shows the absolute identifier, for example "storage:/vol/vol0" for a
        // volume.
        return Collections.singletonList(storageComponent.getAbsoluteIdentifier());
    }

    /**
     * Gets a List<String> that will be placed into the bottom of the box
     * representing the StorageComponent.
     *
     * @param storageComponent StorageComponent that has data for bottom container
     * @return List<String> of content for the bottom of the StorageComponent box, null by default
     */
    protected List<String> getBottomContent(StorageComponent storageComponent) {
       // This passes null, not an empty list, to the node factory. Subclasses override it to fill
       // the bottom section.
       return null;
    }

    private String getGraphName() {
        return graphName;
    }
}

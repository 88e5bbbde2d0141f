/*
 * Replacement of the maker's workflow library, written from the project's callers.
 */
package com.soltevo.common.flow;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.springframework.util.ClassUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A workflow read from its XML resource.
 * <p>
 * The format (no namespace, no schema):
 * <pre>
 * &lt;workflow&gt;
 *   &lt;task class="fully.qualified.TaskClass"&gt;
 *     &lt;input name="taskInput" from="workflowValue"/&gt;   input fed from a value of another name
 *     &lt;input name="taskInput" value="literal"/&gt;       input set to a literal (String, boolean, int, long, enum)
 *     &lt;output name="taskOutput" as="workflowValue"/&gt;  output kept under another name ("as" is optional)
 *     &lt;rollback&gt; task... &lt;/rollback&gt;                  tasks run when a later step fails
 *   &lt;/task&gt;
 *   &lt;forEach in="collectionValue" as="memberValue"&gt; steps... &lt;/forEach&gt;
 * &lt;/workflow&gt;
 * </pre>
 * An input that has no {@code input} element is fed from the workflow value of its own name. A task without
 * {@code output} elements keeps every output under its own name (an output whose getter throws is then
 * skipped); a task with {@code output} elements keeps only those.
 */
final class Workflow {

    private final String name;
    private final List<Step> steps;

    private Workflow(String name, List<Step> steps) {
        this.name = name;
        this.steps = steps;
    }

    String getName() {
        return name;
    }

    List<Step> getSteps() {
        return steps;
    }

    /**
     * Reads the workflow at a class path resource.
     */
    static Workflow load(String resource, ClassLoader classLoader) {
        InputStream in = classLoader.getResourceAsStream(resource);
        if (in == null) {
            throw new IllegalArgumentException("Workflow " + resource + " not found on the class path");
        }
        try (InputStream stream = in) {
            return parse(resource, stream, classLoader);
        } catch (IOException e) {
            throw new IllegalArgumentException("Workflow " + resource + " cannot be read: " + e.getMessage(), e);
        }
    }

    static Workflow parse(String name, InputStream in, ClassLoader classLoader) throws IOException {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setIgnoringComments(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new ErrorHandler() {
                @Override
                public void warning(SAXParseException e) {
                }

                @Override
                public void error(SAXParseException e) throws SAXException {
                    throw e;
                }

                @Override
                public void fatalError(SAXParseException e) throws SAXException {
                    throw e;
                }
            });
            document = builder.parse(in);
        } catch (ParserConfigurationException | SAXException e) {
            throw new IllegalArgumentException("Workflow " + name + " is not well-formed XML: " + e.getMessage(), e);
        }
        Parser parser = new Parser(name, classLoader);
        Element root = document.getDocumentElement();
        parser.expect(root, "workflow");
        parser.checkAttributes(root, "name");
        return new Workflow(name, parser.parseSteps(root, true));
    }

    /** A step of a workflow. */
    abstract static class Step {
    }

    /** Runs one task. */
    static final class TaskStep extends Step {
        private final TaskType type;
        private final Map<String, String> sources = new LinkedHashMap<>();
        private final Map<String, Object> literals = new LinkedHashMap<>();
        private Map<String, String> outputs;
        private List<TaskStep> rollback;

        TaskStep(TaskType type) {
            this.type = type;
        }

        TaskType getType() {
            return type;
        }

        /**
         * @return the name of the workflow value that feeds an input
         */
        String getSource(String input) {
            String source = sources.get(input);
            return source == null ? input : source;
        }

        boolean hasLiteral(String input) {
            return literals.containsKey(input);
        }

        Object getLiteral(String input) {
            return literals.get(input);
        }

        /**
         * @return the outputs to keep, by output name, mapped to the workflow value names; null for all
         *         under their own names
         */
        Map<String, String> getOutputs() {
            return outputs;
        }

        /**
         * @return the tasks to run when a later step fails, or null
         */
        List<TaskStep> getRollback() {
            return rollback;
        }
    }

    /** Runs its steps once for each member of a collection value. */
    static final class ForEachStep extends Step {
        private final String in;
        private final String as;
        private final List<Step> steps;

        ForEachStep(String in, String as, List<Step> steps) {
            this.in = in;
            this.as = as;
            this.steps = steps;
        }

        String getIn() {
            return in;
        }

        String getAs() {
            return as;
        }

        List<Step> getSteps() {
            return steps;
        }
    }

    private static final class Parser {
        private final String workflow;
        private final ClassLoader classLoader;

        Parser(String workflow, ClassLoader classLoader) {
            this.workflow = workflow;
            this.classLoader = classLoader;
        }

        List<Step> parseSteps(Element parent, boolean rollbackAllowed) {
            List<Step> steps = new ArrayList<>();
            for (Element element : children(parent)) {
                if (element.getTagName().equals("task")) {
                    steps.add(parseTask(element, rollbackAllowed));
                } else if (element.getTagName().equals("forEach")) {
                    checkAttributes(element, "in", "as");
                    steps.add(new ForEachStep(required(element, "in"), required(element, "as"),
                            parseSteps(element, rollbackAllowed)));
                } else {
                    throw error(element, "unexpected element");
                }
            }
            return Collections.unmodifiableList(steps);
        }

        TaskStep parseTask(Element element, boolean rollbackAllowed) {
            checkAttributes(element, "class");
            String className = required(element, "class");
            Class<?> taskClass;
            try {
                taskClass = ClassUtils.forName(className, classLoader);
            } catch (ClassNotFoundException | LinkageError e) {
                throw error(element, "task class " + className + " cannot be loaded: " + e);
            }
            TaskType type;
            try {
                type = TaskType.of(taskClass);
            } catch (IllegalArgumentException e) {
                throw error(element, e.getMessage());
            }
            TaskStep step = new TaskStep(type);
            for (Element child : children(element)) {
                switch (child.getTagName()) {
                    case "input":
                        parseInput(step, child);
                        break;
                    case "output":
                        parseOutput(step, child);
                        break;
                    case "rollback":
                        if (!rollbackAllowed || step.rollback != null) {
                            throw error(child, "no rollback allowed here");
                        }
                        checkAttributes(child);
                        List<TaskStep> rollback = new ArrayList<>();
                        for (Element rollbackTask : children(child)) {
                            expect(rollbackTask, "task");
                            rollback.add(parseTask(rollbackTask, false));
                        }
                        step.rollback = Collections.unmodifiableList(rollback);
                        break;
                    default:
                        throw error(child, "unexpected element");
                }
            }
            return step;
        }

        void parseInput(TaskStep step, Element element) {
            checkAttributes(element, "name", "from", "value");
            String name = required(element, "name");
            Method setter = step.type.getInputs().get(name);
            if (setter == null) {
                throw error(element, step.type.getName() + " has no @TaskInput " + name);
            }
            if (step.sources.containsKey(name) || step.literals.containsKey(name)) {
                throw error(element, "input " + name + " given twice");
            }
            boolean hasFrom = element.hasAttribute("from");
            if (hasFrom == element.hasAttribute("value")) {
                throw error(element, "input " + name + " needs exactly one of the attributes from and value");
            }
            if (hasFrom) {
                step.sources.put(name, required(element, "from"));
            } else {
                try {
                    step.literals.put(name, convertLiteral(element.getAttribute("value"),
                            setter.getParameterTypes()[0]));
                } catch (IllegalArgumentException e) {
                    throw error(element, "input " + name + ": " + e.getMessage());
                }
            }
        }

        void parseOutput(TaskStep step, Element element) {
            checkAttributes(element, "name", "as");
            String name = required(element, "name");
            if (!step.type.getOutputs().containsKey(name)) {
                throw error(element, step.type.getName() + " has no @TaskOutput " + name);
            }
            if (step.outputs == null) {
                step.outputs = new LinkedHashMap<>();
            }
            if (step.outputs.containsKey(name)) {
                throw error(element, "output " + name + " given twice");
            }
            step.outputs.put(name, element.hasAttribute("as") ? required(element, "as") : name);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        static Object convertLiteral(String text, Class<?> type) {
            Class<?> target = ClassUtils.resolvePrimitiveIfNecessary(type);
            if (target == String.class) {
                return text;
            }
            if (target == Boolean.class) {
                if (text.equals("true") || text.equals("false")) {
                    return Boolean.valueOf(text);
                }
                throw new IllegalArgumentException("\"" + text + "\" is not a boolean");
            }
            try {
                if (target == Integer.class) {
                    return Integer.valueOf(text.trim());
                }
                if (target == Long.class) {
                    return Long.valueOf(text.trim());
                }
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("\"" + text + "\" is not a number");
            }
            if (target.isEnum()) {
                return Enum.valueOf((Class<? extends Enum>) target, text.trim());
            }
            throw new IllegalArgumentException("no literal of type " + type.getName());
        }

        void expect(Element element, String tagName) {
            if (!element.getTagName().equals(tagName)) {
                throw error(element, "expected <" + tagName + ">");
            }
        }

        void checkAttributes(Element element, String... allowed) {
            NamedNodeMap attributes = element.getAttributes();
            outer:
            for (int i = 0; i < attributes.getLength(); i++) {
                String attribute = ((Attr) attributes.item(i)).getName();
                for (String name : allowed) {
                    if (name.equals(attribute)) {
                        continue outer;
                    }
                }
                if (!attribute.startsWith("xmlns")) {
                    throw error(element, "unexpected attribute " + attribute);
                }
            }
        }

        String required(Element element, String attribute) {
            String value = element.getAttribute(attribute).trim();
            if (value.isEmpty()) {
                throw error(element, "attribute " + attribute + " is missing");
            }
            return value;
        }

        List<Element> children(Element parent) {
            List<Element> elements = new ArrayList<>();
            NodeList nodes = parent.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    elements.add((Element) node);
                } else if (node.getNodeType() == Node.TEXT_NODE && !node.getNodeValue().trim().isEmpty()) {
                    throw error(parent, "unexpected text");
                }
            }
            return elements;
        }

        IllegalArgumentException error(Element element, String problem) {
            return new IllegalArgumentException("Workflow " + workflow + ", <" + element.getTagName() + ">: "
                    + problem);
        }
    }
}

/*
 * Host stand-in: the main of the stand-in modeller. It reads plugin.xml, creates the plug-in with a
 * descriptor whose folder is the current directory, calls init(), opens a new empty project, then
 * reads commands from standard input and prints each answer. What a person does in the modeller
 * to make input is a command too (create, diagram, set, apply, show, open, reply, option, and the
 * simulation of a block: simulate, signal, terminate).
 */
package com.nomagic.magicdraw.host;

import com.nomagic.magicdraw.core.Application;
import com.nomagic.magicdraw.core.Project;
import com.nomagic.magicdraw.openapi.uml.ModelElementsManager;
import com.nomagic.magicdraw.openapi.uml.PresentationElementsManager;
import com.nomagic.magicdraw.openapi.uml.SessionManager;
import com.nomagic.magicdraw.plugins.Plugin;
import com.nomagic.magicdraw.plugins.PluginDescriptor;
import com.nomagic.magicdraw.properties.BooleanProperty;
import com.nomagic.magicdraw.properties.Property;
import com.nomagic.magicdraw.simulation.SimulationManager;
import com.nomagic.magicdraw.simulation.execution.SimulationExecution;
import com.nomagic.magicdraw.simulation.utils.ALH;
import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement;
import com.nomagic.magicdraw.uml.symbols.PresentationElement;
import com.nomagic.uml2.ext.jmi.helpers.StereotypesHelper;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement;
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Stereotype;
import com.nomagic.uml2.impl.ModelObject;
import com.samares_engineering.omf.omf_core_framework.feature.mcp.McpCategoryProvider;
import com.samares_engineering.omf.omf_core_framework.feature.mcp.McpCategoryRegistry;
import com.samares_engineering.omf.omf_core_framework.feature.mcp.pasture.PastureSimulationGateway;
import com.samares_engineering.omf.omf_core_framework.feature.mcp.pasture.PastureSimulationGatewayRegistry;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;
import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInHost {
    private final Plugin plugin;
    private final Deque<String> replies = new ArrayDeque<>();
    private SimulationExecution execution;

    public static void main(String[] args) throws Exception {
        StandInHost host = start(new File("."));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            System.out.println(host.execute(line));
            if (line.trim().equals("quit")) break;
        }
        System.exit(0);
    }

    private StandInHost(Plugin plugin) {
        this.plugin = plugin;
        if (!GraphicsEnvironment.isHeadless()) {
            Toolkit.getDefaultToolkit().addAWTEventListener(this::answer, AWTEvent.WINDOW_EVENT_MASK);
        }
    }

    /** Loads the plug-in that plugin.xml in [folder] names, starts it and opens a new empty project. */
    public static StandInHost start(File folder) throws Exception {
        Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(folder, "plugin.xml"));
        String id = xml.getDocumentElement().getAttribute("id");
        String className = xml.getDocumentElement().getAttribute("class");
        Plugin plugin = (Plugin) Class.forName(className).getDeclaredConstructor().newInstance();
        plugin.setDescriptor(new PluginDescriptor(id, className, folder.getCanonicalFile()));
        // This stub never asks isReadyForLoad() before init(), while MagicDraw loads a plug-in
        // only when that method returns true.
        plugin.init();
        StandInHost host = new StandInHost(plugin);
        Application.getInstance().started();
        Application.getInstance().newProject("Untitled");
        // What the start and the opening queued on the Swing thread is done before the first command.
        SwingUtilities.invokeAndWait(() -> { });
        return host;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    /** Runs one command line and gives its answer. */
    public String execute(String line) {
        List<String> words = split(line);
        try {
            return switch (words.get(0)) {
                case "create" -> edit(() -> create(words.get(1), element(words.get(2)), words.size() > 3 ? words.get(3) : null));
                case "diagram" -> edit(() -> diagram(element(words.get(1)), words.get(2), words.size() > 3 ? words.get(3) : null));
                case "set" -> edit(() -> set(element(words.get(1)), words.get(2), words.get(3)));
                case "apply" -> edit(() -> apply(element(words.get(1)), words.get(2)));
                case "show" -> edit(() -> show(element(words.get(1)), words.subList(2, words.size())));
                case "open" -> open(element(words.get(1)));
                case "reply" -> reply(words.get(1));
                case "option" -> option(words.get(1), words.size() > 2 ? words.get(2) : null);
                case "simulate" -> simulate(element(words.get(1)));
                case "signal" -> signal(words.get(1));
                case "terminate" -> terminate();
                case "action" -> action(words.get(1), words.subList(2, words.size()));
                case "mcp" -> mcp(words.get(1), words.get(2), words.size() > 3 ? words.get(3) : "[]");
                case "categories" -> String.join("\n", McpCategoryRegistry.categories());
                case "close" -> close();
                case "actions" -> actions();
                case "tree" -> tree();
                case "symbols" -> symbols(diagram(element(words.get(1))), "");
                case "quit" -> plugin.close() ? "closed" : "not closed";
                default -> "unknown command: " + words.get(0);
            };
        } catch (Exception e) {
            Throwable cause = e;
            while (cause.getCause() != null) cause = cause.getCause();
            return "error: " + cause.getMessage();
        }
    }

    private static Project project() {
        return Application.getInstance().getProject();
    }

    private static String edit(Callable<String> change) {
        return SessionManager.getInstance().callInsideSession(project(), "edit", change);
    }

    /** An element by its id, or by its qualified name (Package::Block::part). */
    private static Element element(String id) {
        Element element = (Element) project().getElementByID(id);
        if (element == null) {
            element = project().allElements().stream()
                    .filter(e -> e instanceof NamedElement n && id.equals(n.getQualifiedName())).findFirst().orElse(null);
        }
        if (element == null) throw new IllegalArgumentException("no element " + id);
        return element;
    }

    private static String create(String metaclass, Element owner, String name) {
        Class<?> type = ModelObject.metaclass(metaclass);
        if (type == null || !Element.class.isAssignableFrom(type)) throw new IllegalArgumentException("no metaclass " + metaclass);
        Element element = ModelObject.create(project(), type.asSubclass(Element.class));
        element.setOwner(owner);
        if (name != null) ((NamedElement) element).setName(name);
        return element.getID();
    }

    private static String diagram(Element owner, String type, String name) {
        Diagram diagram = ModelElementsManager.getInstance().createDiagram(type, owner);
        if (name != null) diagram.setName(name);
        return diagram.getID();
    }

    private static DiagramPresentationElement diagram(Element element) {
        if (!(element instanceof Diagram diagram)) throw new IllegalArgumentException(element.getID() + " is no diagram");
        return project().getDiagram(diagram);
    }

    /** Sets a property: an element id, true / false, an enumeration literal or text; adds to a list. */
    private static String set(Element element, String property, String text) throws Exception {
        String suffix = Character.toUpperCase(property.charAt(0)) + property.substring(1);
        Class<?> type = element.getClass().getInterfaces()[0];
        for (Method method : type.getMethods()) {
            if (method.getName().equals("set" + suffix) && method.getParameterCount() == 1) {
                method.invoke(element, value(method.getParameterTypes()[0], text));
                return "ok";
            }
        }
        Method getter = type.getMethod((property.startsWith("is") ? "" : "get") + suffix);
        @SuppressWarnings("unchecked") Collection<Object> list = (Collection<Object>) getter.invoke(element);
        list.add(element(text));
        return "ok";
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object value(Class<?> type, String text) {
        if (text.equals("null")) return null;
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(text);
        if (type.isEnum()) return Enum.valueOf((Class<Enum>) type, text.toUpperCase());
        if (type == String.class) return text;
        return element(text);
    }

    private static String apply(Element element, String name) {
        Stereotype stereotype = StereotypesHelper.getStereotype(project(), name);
        if (stereotype == null) throw new IllegalArgumentException("no stereotype " + name);
        StereotypesHelper.addStereotype(element, stereotype);
        return "ok";
    }

    /** Shows an element inside a symbol (a diagram id stands for its diagram), or as a path between two. */
    private static String show(Element element, List<String> symbols) {
        PresentationElementsManager manager = PresentationElementsManager.getInstance();
        PresentationElement first = symbol(symbols.get(0));
        PresentationElement symbol = symbols.size() > 1
                ? manager.createPathElement(element, first, symbol(symbols.get(1)))
                : manager.createShapeElement(element, first);
        return symbol.getID();
    }

    private static PresentationElement symbol(String id) {
        if (!id.startsWith("#")) return diagram(element(id));
        for (DiagramPresentationElement diagram : project().getDiagrams()) {
            PresentationElement found = find(diagram, id);
            if (found != null) return found;
        }
        throw new IllegalArgumentException("no symbol " + id);
    }

    private static PresentationElement find(PresentationElement symbol, String id) {
        if (symbol.getID().equals(id)) return symbol;
        for (PresentationElement child : symbol.getPresentationElements()) {
            PresentationElement found = find(child, id);
            if (found != null) return found;
        }
        return null;
    }

    private static String open(Element element) {
        diagram(element).open();
        return "ok";
    }

    /** Shows an environment option's value; sets it first when a value is given. */
    private static String option(String id, String value) {
        Property property = Application.getInstance().getEnvironmentOptions().getProperty(id);
        if (property == null) return "no option " + id;
        if (value != null) property.setValue(property instanceof BooleanProperty ? (Object) Boolean.parseBoolean(value) : value);
        return String.valueOf(property.getValue());
    }

    /** Runs the simulation of a block (its classifier-behaviour state machine). */
    private String simulate(Element block) {
        execution = SimulationManager.execute(block, true);
        return execution == null ? "no state machine" : "running";
    }

    /** Sends a signal to the simulated block. */
    private String signal(String name) {
        if (execution == null) return "no simulation";
        ALH.sendSignal(name, SimulationManager.getContext(execution));
        return "ok";
    }

    private String terminate() {
        if (execution == null) return "no simulation";
        SimulationManager.terminate(execution);
        execution = null;
        return "terminated";
    }

    private String reply(String button) {
        replies.add(button);
        return "ok";
    }

    /** Presses the button of the next reply in a window that opens. */
    private void answer(AWTEvent event) {
        if (event.getID() != WindowEvent.WINDOW_OPENED || replies.isEmpty()) return;
        Window window = ((WindowEvent) event).getWindow();
        String text = replies.poll();
        SwingUtilities.invokeLater(() -> {
            AbstractButton button = button(window, text);
            if (button != null) button.doClick();
        });
    }

    private static AbstractButton button(Container container, String text) {
        for (Component component : container.getComponents()) {
            if (component instanceof AbstractButton b && text.equals(b.getText())) return b;
            if (component instanceof Container c) {
                AbstractButton found = button(c, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Runs an action on the Swing thread: element ids are selected in the browser, symbol ids (#n) on
     * the diagram (their elements are the selection), and a diagram id opens that diagram.
     */
    private String action(String name, List<String> ids) {
        List<Element> elements = new ArrayList<>();
        List<PresentationElement> symbols = new ArrayList<>();
        String menu = "browser";
        for (String id : ids) {
            if (id.startsWith("#")) {
                PresentationElement symbol = symbol(id);
                symbols.add(symbol);
                elements.add(symbol.getElement());
                menu = "diagram";
            } else if (element(id) instanceof Diagram) {
                open(element(id));
                menu = "diagram";
            } else {
                elements.add(element(id));
            }
        }
        HostUi.select(elements, symbols);
        HostUi.HostAction action = HostUi.menus().getOrDefault(menu, Map.of()).get(name);
        if (action == null) {
            for (Map<String, HostUi.HostAction> entries : HostUi.menus().values()) {
                if (action == null) action = entries.get(name);
            }
        }
        if (action == null) return "no action " + name;
        HostUi.HostAction chosen = action;
        String[] answer = {"done"};
        try {
            SwingUtilities.invokeAndWait(() -> {
                if (!chosen.available().test(elements)) answer[0] = "not available";
                else chosen.perform().accept(elements);
            });
        } catch (InvocationTargetException e) {
            return "error: " + e.getCause();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "interrupted";
        }
        return answer[0];
    }

    /**
     * Calls an operation of an MCP category with a JSON array of arguments; {"elementId": id} objects
     * become elements. The answer is JSON, elements given by their ids.
     */
    private static String mcp(String category, String operation, String json) {
        PastureSimulationGateway pasture = PastureSimulationGatewayRegistry.get();
        if (category.equals("pasture") && pasture != null) {
            JSONArray words = new JSONArray(json);
            return String.valueOf(toJson(switch (operation) {
                case "openPasture" -> pasture.openPasture();
                case "playPasture" -> pasture.playPasture(words.getString(0), words.getString(1));
                case "resetPasture" -> pasture.resetPasture();
                case "closePasture" -> pasture.closePasture();
                default -> throw new IllegalArgumentException("no pasture operation " + operation);
            }));
        }
        McpCategoryProvider provider = McpCategoryRegistry.get(category);
        if (provider == null) return "error: no MCP category " + category;
        List<Object> args = new ArrayList<>();
        for (Object arg : new JSONArray(json)) args.add(fromJson(arg));
        return String.valueOf(toJson(provider.call(operation, args.toArray())));
    }

    private static Object fromJson(Object value) {
        if (value instanceof JSONObject object) {
            if (object.length() == 1 && object.has("elementId")) return element(object.getString("elementId"));
            Map<String, Object> map = new LinkedHashMap<>();
            for (String key : object.keySet()) map.put(key, fromJson(object.get(key)));
            return map;
        }
        if (value instanceof JSONArray array) {
            List<Object> list = new ArrayList<>();
            for (Object item : array) list.add(fromJson(item));
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    private static Object toJson(Object value) {
        if (value instanceof Element element) return element.getID();
        if (value instanceof Map<?, ?> map) {
            JSONObject object = new JSONObject();
            map.forEach((k, v) -> object.put(String.valueOf(k), v == null ? JSONObject.NULL : toJson(v)));
            return object;
        }
        if (value instanceof Iterable<?> list) {
            JSONArray array = new JSONArray();
            for (Object item : list) array.put(item == null ? JSONObject.NULL : toJson(item));
            return array;
        }
        if (value instanceof Object[] list) return toJson(List.of(list));
        return value;
    }

    /** Closes the open project. */
    private static String close() {
        Application.getInstance().closeProject();
        return "ok";
    }

    private static String actions() {
        StringBuilder out = new StringBuilder();
        HostUi.menus().forEach((menu, entries) -> entries.values().forEach(a ->
                out.append(menu).append(": ").append(a.category()).append(" / ").append(a.name()).append('\n')));
        return out.toString().trim();
    }

    private static String tree() {
        StringBuilder out = new StringBuilder();
        for (Element root : project().getRoots()) tree(root, "", out);
        return out.toString().trim();
    }

    private static void tree(Element element, String indent, StringBuilder out) {
        out.append(indent).append(element.getID()).append(' ').append(element.getHumanName());
        List<Stereotype> stereotypes = ModelObject.of(element).stereotypes();
        if (!stereotypes.isEmpty()) out.append(" «").append(String.join(", ", stereotypes.stream().map(Stereotype::getName).toList())).append('»');
        out.append('\n');
        if (element instanceof com.nomagic.uml2.ext.magicdraw.mdprofiles.Profile) return;
        for (Element owned : element.getOwnedElement()) tree(owned, indent + "  ", out);
    }

    private static String symbols(PresentationElement symbol, String indent) {
        StringBuilder out = new StringBuilder(indent).append(symbol);
        for (PresentationElement child : symbol.getPresentationElements()) out.append('\n').append(symbols(child, indent + "  "));
        return out.toString();
    }

    /** Words of a command line; "double quotes" and 'single quotes' keep spaces. */
    private static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        Matcher m = Pattern.compile("\"([^\"]*)\"|'([^']*)'|(\\S+)").matcher(line);
        while (m.find()) words.add(m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3));
        return words;
    }
}

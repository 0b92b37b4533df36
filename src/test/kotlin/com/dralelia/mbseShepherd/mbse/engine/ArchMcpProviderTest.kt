/*
 * Tests the arch and behavior MCP operations reached through 'mcp' text commands. It covers
 * listing and loading architecture generators from the plugin, a jar, or a folder named by the
 * mbse.architectures system property. It then describes, plans, applies, validates, reads, exports
 * and saves what they generate. mission() builds, with behavior operations, the functional system
 * of interest that the built-in part3.lg.mission-configuration generator reads. generatorJar()
 * compiles a Java provider at test time and packs it as a jar for load. Replies are JSON or a text
 * starting with 'error:'.
 */
package com.dralelia.mbseShepherd.mbse.engine

import com.dralelia.mbse.core.ArchitectureProvider
import com.dralelia.mbseShepherd.HostSession
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import javax.tools.ToolProvider

class ArchMcpProviderTest : HostSession() {

    /**
     * JUnit gives each test a new directory. The source, classes, jars, snapshot and saved project
     * all go under it.
     */
    @TempDir
    lateinit var tmp: File

    /** Runs `mcp <category> <op>` with one options object; spaces inside JSON strings are escaped for the command line. */
    private fun mcp(op: String, vararg args: Pair<String, Any?>, category: String = "arch"): String =
        cmd("mcp $category $op " + JSONArray(listOf(JSONObject(mapOf(*args)))).toString().replace(" ", "\\u0020"))

    /**
     * The reply is parsed as a JSON object, so an 'error:' reply throws here. Only calls expected
     * to succeed use arch.
     */
    private fun arch(op: String, vararg args: Pair<String, Any?>) = JSONObject(mcp(op, *args))

    /**
     * Same as arch, but for the behavior category, which builds model elements.
     */
    private fun behavior(op: String, vararg args: Pair<String, Any?>) = JSONObject(mcp(op, *args, category = "behavior"))

    /** The functional SoI MissionConfiguration reads: Undeployed (do: a call of Check FlightPlan) → Deployed on the start order. */
    private fun mission() {
        // The package and block names are the ones the built-in generator looks for. Without them,
        // plan fails with the 'no block named' error in the last test.
        val pkg = cmd("create Package Model \"2 - Functional Analysis\"")
        val soi = cmd("create Class $pkg \"SOI - Pasture Sentinel\"").also { cmd("apply $it Block") }
        // All five signals live in the package, so activity steps and transitions can name them.
        for (s in listOf("Start SOI", "FlightPlan", "Start Sheep Guard Mission", "Ready for mission", "FlightPlan Check Failed"))
            behavior("addSignal", "owner" to pkg, "name" to s)
        // Check FlightPlan accepts FlightPlan, then sends Ready for mission. Its id comes back
        // under activity.id.
        val check = behavior("addActivity", "owner" to pkg, "name" to "Check FlightPlan",
            "steps" to listOf(mapOf("accept" to "FlightPlan"), mapOf("send" to "Ready for mission")))
            .getJSONObject("activity").getString("id")
        val sm = behavior("addStateMachine", "owner" to soi).getJSONObject("stateMachine").getString("id")
        // do Check is owned by the block and only calls Check FlightPlan.
        val doCheck = behavior("addActivity", "owner" to soi, "name" to "do Check", "steps" to listOf(mapOf("call" to check)))
            .getJSONObject("activity").getString("id")
        val undeployed = behavior("addState", "in" to sm, "name" to "Undeployed", "do" to doCheck).getString("id")
        val deployed = behavior("addState", "in" to sm, "name" to "Deployed").getString("id")
        // The initial pseudostate leads into Undeployed. Only the Undeployed to Deployed
        // transition has a trigger, which describe later reports as a cut.
        val initial = behavior("addPseudostate", "in" to sm, "kind" to "initial").getString("id")
        behavior("addTransition", "from" to initial, "to" to undeployed)
        behavior("addTransition", "from" to undeployed, "to" to deployed, "on" to "Start Sheep Guard Mission")
    }

    /** A generator jar: demo.fn.lamp (a lamp switched on and off), demo.fn.blink (the same with a self-transition), demo.lc.lamp (its lifecycle), demo.fn/lg.oven and demo.fn/lg.kettle (a functional layer and its logical description). */
    private fun generatorJar(dir: File): File {
        // The Java provider holds the generators this test file uses. Fn turns each move 'from
        // signal to' into two states and a transition, with _ read as a space, so 'Idle Switch_On
        // Heating' gives a transition on Switch On. Lamp passes next as the target of Off's
        // transition, so demo.fn.blink gets Off to Off on Switch On. Lg reads the functional layer
        // back from the model, then allocates states to components and retargets signals.
        val src = File(tmp, "src/demo/LampProvider.java")
        src.parentFile.mkdirs()
        src.writeText(
            """
            package demo;
            import com.dralelia.mbse.core.*;
            import java.util.List;
            import kotlin.Unit;
            public class LampProvider implements ArchitectureProvider {
                public List<ArchitectureScript> scripts() { return List.of(new Lamp("demo.fn.lamp", "On"), new Lamp("demo.fn.blink", "Off"), new Life(),
                    new Fn("Oven", "Off", "Off Start Preheat", "Preheat Tick Bake", "Bake Tick Off"), new Lg("Oven", b -> {
                        b.allocate("Preheat", "Oven Heater"); b.allocate("Bake", "Oven Heater");
                        b.signals("Oven Heater", s -> { s.input("Tick", "p_Clock"); s.retarget("Tick", "Cool"); return Unit.INSTANCE; }); }),
                    new Fn("Kettle", "Idle", "Idle Switch_On Heating", "Heating Switch_Off Idle", "Heating Boiled Idle"), new Lg("Kettle", b -> {
                        b.allocate("Heating", "Heater"); b.allocate("Idle", "Controller");
                        b.signals("Controller", s -> { s.retarget("Switch On", "Ready"); return Unit.INSTANCE; });
                        b.signals("Heater", s -> { s.retarget("Switch Off", "Standby"); s.retarget("Boiled", "Standby"); return Unit.INSTANCE; });
                        b.context("Kettle Assembly", c -> { c.parts("Heater", "Controller"); c.autoConnect(); return Unit.INSTANCE; }); })); }
                /** The functional layer demo.fn.<soi>: transitions "from signal to" (_ for a space in the signal). */
                static final class Fn implements ArchitectureScript {
                    private final String soi, initial; private final String[] moves;
                    Fn(String soi, String initial, String... moves) { this.soi = soi; this.initial = initial; this.moves = moves; }
                    public String getId() { return "demo.fn." + soi.toLowerCase(); }
                    public Layer getLayer() { return Layer.FN; }
                    public String getDoc() { return soi; }
                    public String getInto() { return "2 - Functional Analysis::" + soi; }
                    public String getApplyProfile() { return "layer:fn"; }
                    public List<String> getReads() { return List.of(); }
                    public Description describe(ModelView view) {
                        var states = new java.util.LinkedHashMap<String, StateSpec>(); var ts = new java.util.ArrayList<TransitionSpec>(); var signals = new java.util.LinkedHashSet<MissionSignal>();
                        for (String m : moves) {
                            String[] w = m.split(" "); String on = w[1].replace('_', ' ');
                            for (String st : List.of(w[0], w[2])) states.putIfAbsent(st, new StateSpec(st, null, null, null, List.of(), null));
                            ts.add(new TransitionSpec(w[0], w[2], List.of(on), null, null, null)); signals.add(new MissionSignal(on, SignalKind.EXTERNAL));
                        }
                        FunctionalModel fn = new FunctionalModel(soi, List.copyOf(signals),
                            new StateMachineSpec(List.of(new RegionSpec(null, initial, List.copyOf(states.values()), ts))), List.of(), List.of());
                        return new Description(new ModelSet(null, null, fn, null, null, null, List.of()), null);
                    }
                }
                /** The logical layer demo.lg.<soi> on the functional layer read from the model. */
                static final class Lg implements ArchitectureScript {
                    private final String soi; private final java.util.function.Consumer<LogicalBuilder> body;
                    Lg(String soi, java.util.function.Consumer<LogicalBuilder> body) { this.soi = soi; this.body = body; }
                    public String getId() { return "demo.lg." + soi.toLowerCase(); }
                    public Layer getLayer() { return Layer.LG; }
                    public String getDoc() { return soi; }
                    public String getInto() { return "3 - Logical Analysis::" + soi; }
                    public String getApplyProfile() { return "rules:LG-23,LG-26"; }
                    public List<String> getReads() { return List.of(); }
                    public Description describe(ModelView view) {
                        FunctionalModel fn = view.functional(soi);
                        LogicalDescription lg = LogicalBuilderKt.logical(soi, fn, b -> { body.accept(b); return Unit.INSTANCE; });
                        return new Description(lg.toModelSet(new ModelSet(null, null, fn, null, null, null, List.of())), lg);
                    }
                }
                static final class Lamp implements ArchitectureScript {
                    private final String id, next;
                    Lamp(String id, String next) { this.id = id; this.next = next; }
                    public String getId() { return id; }
                    public Layer getLayer() { return Layer.FN; }
                    public String getDoc() { return "A lamp switched on and off"; }
                    public String getInto() { return "2 - Functional Analysis::Lamp"; }
                    public String getApplyProfile() { return "layer:fn"; }
                    public List<String> getReads() { return List.of(); }
                    public Description describe(ModelView view) {
                        RegionSpec region = new RegionSpec(null, "Off",
                            List.of(new StateSpec("Off", null, null, null, List.of(), null), new StateSpec("On", "Light", null, null, List.of(), null)),
                            List.of(new TransitionSpec("Off", next, List.of("Switch On"), null, null, null),
                                    new TransitionSpec("On", "Off", List.of("Switch Off"), null, null, null)));
                        FunctionalModel fn = new FunctionalModel("Lamp",
                            List.of(new MissionSignal("Switch On", SignalKind.EXTERNAL), new MissionSignal("Switch Off", SignalKind.EXTERNAL)),
                            new StateMachineSpec(List.of(region)),
                            List.of(new FunctionSpec("Light", "", FunctionKind.SERVICE, List.of(), List.of(), null, null)), List.of());
                        return new Description(new ModelSet(null, null, fn, null, null, null, List.of()), null);
                    }
                }
                static final class Life implements ArchitectureScript {
                    public String getId() { return "demo.lc.lamp"; }
                    public Layer getLayer() { return Layer.LC; }
                    public String getDoc() { return "A user switches the lamp on and off"; }
                    public String getInto() { return "1 - Lifecycle::Lamp"; }
                    public String getApplyProfile() { return "rules:LC-07"; }
                    public List<String> getReads() { return List.of(); }
                    public Description describe(ModelView view) {
                        Scenario switching = new Scenario(ScenarioKind.SD, 1, "Switch",
                            List.of(new Message("User", "Lamp", "Switch On"), new Message("User", "Lamp", "Switch Off")), List.of(), List.of(), null, null);
                        LifecycleModel lc = new LifecycleModel("Lamp", null, List.of(new PhaseDecision(Phase.EXECUTE, true, "in use")),
                            List.of(new Participant("Lamp", ParticipantKind.SOI), new Participant("User", ParticipantKind.ACTOR)),
                            List.of(new SignalDef("Switch On", null), new SignalDef("Switch Off", null)),
                            List.of(new Exchange("Switch On", "User", "Lamp", null), new Exchange("Switch Off", "User", "Lamp", null)),
                            List.of(new UseCase("Use the lamp", Phase.EXECUTE, "Lamp", List.of("User"), List.of(), "", List.of(switching), java.util.Map.of(), List.of())));
                        return new Description(new ModelSet(null, lc, null, null, null, null, List.of()), null);
                    }
                }
            }
            """.trimIndent()
        )
        // Compiled classes go to their own folder so that every file under it can be copied into
        // the jar.
        val classes = File(tmp, "classes").apply { mkdirs() }
        // The classpath holds the code locations of ArchitectureProvider and of Kotlin's Unit. The
        // source implements the first and returns Unit.INSTANCE from its lambdas.
        val classpath = listOf(ArchitectureProvider::class.java, Unit::class.java)
            .joinToString(File.pathSeparator) { File(it.protectionDomain.codeSource.location.toURI()).path }
        // A javac exit code of 0 means the source compiled.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
            "-cp", classpath, "-d", classes.path, src.path))
        // The jar is written into dir, which the folder-loading test makes a folder of its own.
        val jar = File(dir, "lamp.jar")
        JarOutputStream(jar.outputStream()).use { out ->
            out.putNextEntry(JarEntry("META-INF/services/${ArchitectureProvider::class.java.name}"))
            out.write("demo.LampProvider\n".toByteArray())
            // Every class file is stored under its path relative to classes, with / separators as
            // jar entries use.
            classes.walkTopDown().filter { it.isFile }.forEach {
                out.putNextEntry(JarEntry(it.relativeTo(classes).invariantSeparatorsPath))
                out.write(it.readBytes())
            }
        }
        return jar
    }

    @Test
    fun `list, load and rules`() {
        val list = JSONArray(cmd("mcp arch list"))
        // first throws if the built-in generator is missing from the list.
        val mc = (0 until list.length()).map { list.getJSONObject(it) }.first { it["id"] == "part3.lg.mission-configuration" }
        assertEquals("lg", mc["layer"])
        assertEquals("3 - Logical Analysis::TP - Logical Architecture", mc["into"])
        assertEquals("plugin", mc["from"])

        val jar = generatorJar(File(tmp, "folder").apply { mkdirs() })
        val ids = listOf("demo.fn.lamp", "demo.fn.blink", "demo.lc.lamp", "demo.fn.oven", "demo.lg.oven", "demo.fn.kettle", "demo.lg.kettle")
        // The ids come back in the order of scripts(). Fn's id lowercases its SoI, so Oven gives
        // demo.fn.oven.
        assertEquals(ids, arch("load", "jar" to jar.path).getJSONArray("loaded").toList())
        assertTrue(cmd("mcp arch list").contains(""""from":"${jar.path}""""))

        // The folder form: every jar of the folder, one without a generator reported as failed.
        JarOutputStream(File(jar.parentFile, "empty.jar").outputStream()).use { it.putNextEntry(JarEntry("x.txt")) }
        // The property points load at the folder. finally clears it even when an assert fails, so
        // other tests load from nowhere else.
        System.setProperty("mbse.architectures", jar.parentFile.path)
        try {
            val jars = JSONObject(cmd("mcp arch load")).getJSONObject("jars")
            // The folder form reports per jar, keyed by file name.
            assertEquals(ids, jars.getJSONArray("lamp.jar").toList())
            assertTrue(jars.getString("empty.jar").startsWith("failed: empty.jar: no generator"))
        } finally {
            System.clearProperty("mbse.architectures")
        }
        // A path with no file behind it gets an error, not an empty load.
        assertTrue(mcp("load", "jar" to File(tmp, "none.jar").path).startsWith("error: no jar at"))

        // Filtering by layer lg keeps only LG- rules, so the unfiltered list must be longer.
        val rules = JSONArray(mcp("rules", "layer" to "lg"))
        assertTrue(rules.length() > 0)
        assertTrue((0 until rules.length()).all { rules.getJSONObject(it).toString().contains("LG-") })
        assertTrue(JSONArray(cmd("mcp arch rules")).length() > rules.length())
    }

    /**
     * The id argument shared by the MissionConfiguration tests.
     */
    private val mc = "id" to "part3.lg.mission-configuration"

    @Test
    fun `MissionConfiguration is described and planned`() {
        mission()
        val describe = arch("describe", mc)
        // The snapshot holds both layers: the logical component and the functional function read
        // from mission().
        val snapshot = describe.getJSONObject("snapshot")
        assertEquals("Mission Configuration", snapshot.getJSONObject("logical").getJSONArray("components").getJSONObject(0)["name"])
        assertEquals(listOf("Check FlightPlan"), snapshot.getJSONObject("functional").getJSONArray("functions")
            .map { (it as JSONObject)["name"] })
        // The cut on Undeployed's Start Sheep Guard Mission transition is resolved by retargeting
        // it to Deployed.
        assertEquals("retargeted to Deployed", describe.getJSONArray("cuts").getJSONObject(0)["resolution"])

        val plan = arch("plan", mc)
        // The plan is expected to be INCOMPLETE, and the full plan is printed on failure.
        assertEquals("INCOMPLETE", plan.getString("verdict"), plan.toString(1))
        // Each planned step is flattened to 'op kind path' so whole steps can be looked up as
        // strings.
        val ops = plan.getJSONArray("plan").map { (it as JSONObject).let { op -> "${op["op"]} ${op["kind"]} ${op["path"]}" } }
        for (op in listOf("CREATE Package 3 - Logical Analysis::TP - Logical Architecture",
            "TRANSITION Allocation Mission Configuration ← Undeployed", "CREATE Port Mission Configuration::p_BaseStation",
            "RESOLVE Cut Mission Configuration::Undeployed --Start Sheep Guard Mission-->"))
            assertTrue(op in ops, "$op not in $ops")
        assertTrue("LG-14" in plan.getString("markdown"))
    }

    @Test
    fun `MissionConfiguration is applied, read back, and rebuilt in place`() {
        mission()
        val apply = arch("apply", mc)
        assertEquals(true, apply["applied"], apply.toString(1))
        // After writing, the model is read back and compared, and the comparison passes.
        assertEquals("PASS", apply.getString("readBack"), apply.toString(1))
        val tree = cmd("tree")
        for (e in listOf("Package 3 - Logical Analysis", "Package TP - Logical Architecture", "Class Mission Configuration",
            "Port p_Init", "Port p_BaseStation", "Port p_StartOrder"))
            assertTrue(e in tree, "$e not in\n$tree")

        // A rebuild applies again in place: the tree still has a single Mission Configuration
        // class.
        assertEquals(true, arch("apply", mc, "rebuild" to true)["applied"])
        assertEquals(1, Regex("Class Mission Configuration").findAll(cmd("tree")).count())
    }

    @Test
    fun `MissionConfiguration is validated, exported and read from the model`() {
        mission()
        arch("apply", mc)
        // Reads the applied component back from the model as JSON.
        val component = JSONObject(mcp("read", "layer" to "lg", "component" to "Mission Configuration"))
        val states = component.getJSONObject("stm").getJSONArray("regions").getJSONObject(0).getJSONArray("states")
        // The component's first state refines Undeployed of the functional state machine.
        assertEquals("Undeployed", states.getJSONObject(0)["refines"])
        val ports = component.getJSONArray("ports").map { (it as JSONObject)["name"] }
        assertEquals(listOf("p_Init", "p_BaseStation", "p_StartOrder"), ports)

        // Against only rules LG-23 and LG-24, with read-back, the description passes.
        assertEquals("PASS", arch("validate", mc, "profile" to "rules:LG-23,LG-24", "readBack" to true).getString("verdict"))
        // The whole logical gate on the description: the retargeted Deployed mode is held by no component.
        val gate = arch("validate", mc)
        assertEquals("FAIL", gate.getString("verdict"))
        assertTrue(gate.getJSONArray("findings").toString().contains("LG-15"))

        // The export goes into a subfolder that does not exist yet.
        val snapshot = File(tmp, "out/snapshot.json")
        assertEquals(snapshot.path, arch("export", mc, "path" to snapshot.path).getString("written"))
        // The written file is a JSON snapshot marked with its format.
        assertEquals("mbse-snapshot", JSONObject(snapshot.readText())["format"])
    }

    @Test
    fun `a generator of a jar writes its functional layer, which reads back, and a failing one is not applied`() {
        generatorJar(tmp).let { arch("load", "jar" to it.path) }
        val plan = arch("plan", "id" to "demo.fn.lamp")
        // The planned path joins the generator's into, '2 - Functional Analysis::Lamp', with the
        // SoI name Lamp.
        assertTrue(plan.getJSONArray("plan").toString().contains("2 - Functional Analysis::Lamp::Lamp"))

        val apply = arch("apply", "id" to "demo.fn.lamp")
        assertEquals(true, apply["applied"], apply.toString(1))
        // Reading the functional layer back finds both states and both signals.
        val read = JSONObject(mcp("read", "layer" to "fn", "soi" to "Lamp")).toString()
        for (s in listOf("\"Off\"", "\"On\"", "Switch On", "Switch Off")) assertTrue(s in read, "$s not in $read")

        // blink differs from lamp only in its Off to Off transition. Validating it against
        // layer:fn fails with an FN-06 finding.
        val blink = arch("validate", "id" to "demo.fn.blink", "profile" to "layer:fn")
        assertEquals("FAIL", blink.getString("verdict"))
        assertTrue(blink.getJSONArray("findings").toString().contains("FN-06"))
        // Apply refuses a description that fails its layer rules and says why.
        val refused = arch("apply", "id" to "demo.fn.blink")
        assertEquals(false, refused["applied"])
        assertEquals("the description fails its layer rules", refused["reason"])
    }

    @Test
    fun `a lifecycle generator of a jar writes the context, the use case and its sequence diagram`() {
        generatorJar(tmp).let { arch("load", "jar" to it.path) }
        val apply = arch("apply", "id" to "demo.lc.lamp")
        assertEquals(true, apply["applied"], apply.toString(1))
        // The lifecycle generator's one scenario gives one sequence diagram.
        assertEquals(1, apply["sequenceDiagrams"])
        assertTrue(apply.getJSONArray("warnings").isEmpty, apply.toString(1))
        val tree = cmd("tree")
        for (e in listOf("Class Lamp Context", "Port p_Lamp_out", "Port p_User_in", "Connector", "Package 4. Execute",
            "Use Case Use the lamp", "Interaction [SD 1] Switch", "Lifeline User", "Message Switch Off"))
            assertTrue(e in tree, "$e not in\n$tree")
        // A diagram's id is the first word of its line in the tree listing.
        val diagram = tree.lines().first { "Diagram [SD 1] Switch" in it }.trim().substringBefore(' ')
        val symbols = cmd("symbols $diagram")
        // Two lifelines, User and Lamp, and two messages, Switch On and Switch Off, are drawn.
        assertEquals(2, Regex("of Lifeline").findAll(symbols).count(), symbols)
        assertEquals(2, Regex("of Message").findAll(symbols).count(), symbols)
    }

    /** Applies demo.fn.<soi>, then demo.lg.<soi>: it reads back PASS and each component reads as its description. */
    private fun logicalApplied(soi: String) {
        // The logical generator reads the functional layer from the model, so demo.fn.<soi> must
        // be applied first.
        generatorJar(tmp).let { arch("load", "jar" to it.path) }
        assertEquals(true, arch("apply", "id" to "demo.fn.$soi")["applied"])
        // The components are taken from describe, before apply, as the expected values.
        val described = arch("describe", "id" to "demo.lg.$soi").getJSONObject("snapshot").getJSONObject("logical").getJSONArray("components")
        val apply = arch("apply", "id" to "demo.lg.$soi")
        assertEquals("PASS", apply.getString("readBack"), apply.toString(1))
        for (c in described.map { it as JSONObject })
            // similar compares the two JSON objects by content, so each component must read back
            // exactly as it was described.
            assertTrue(JSONObject(mcp("read", "layer" to "lg", "component" to c["name"])).similar(c), c.toString(1))
    }

    @Test
    fun `a cut's retarget leaves a transition inside the component alone`() = logicalApplied("oven")

    @Test
    fun `a placeholder that nothing enters goes with the cuts`() = logicalApplied("kettle")

    @Test
    fun `a rebuild whose description fails its rules keeps the model`() {
        logicalApplied("kettle")
        // A state's id is the first word of the first tree line containing 'State <name>'.
        val state = { name: String -> cmd("tree").lines().first { "State $name" in it }.trim().substringBefore(' ') }
        // The added transition from Idle to Heating on Boiled makes the rebuilt description fail
        // its rules.
        behavior("addTransition", "from" to state("Idle"), "to" to state("Heating"), "on" to "Boiled")
        val apply = arch("apply", "id" to "demo.lg.kettle", "rebuild" to true)
        assertEquals(false, apply["applied"], apply.toString(1))
        // The refused rebuild leaves the logical model as it was, so Class Heater is still there.
        assertTrue("Class Heater" in cmd("tree"))
    }

    @Test
    fun `save writes the project to the file`() {
        mission()
        val file = File(tmp, "saved/project.mdzip")
        val saved = arch("save", "path" to file.path)
        assertEquals(true, saved["saved"])
        // The reported byte count must equal the size of the file on disk.
        assertEquals(file.length().toInt(), saved.getInt("bytes"))
        assertTrue("SOI - Pasture Sentinel" in file.readText())
        // A path not ending in .mdzip is refused by save, and a call without a path gets the usage
        // error.
        assertTrue(mcp("save", "path" to File(tmp, "x.txt").path).startsWith("error: save: "))
        assertEquals("error: save needs {path} of a .mdzip", cmd("mcp arch save"))
    }

    @Test
    fun `bad requests are refused with a reason`() {
        // Each bad request gets a one-line error naming what is missing or unknown.
        assertEquals("error: {id} of a generator is required", cmd("mcp arch plan"))
        assertTrue(mcp("describe", "id" to "nope").startsWith("error: no generator 'nope' (loaded: "))
        assertTrue(cmd("mcp arch frobnicate").startsWith("error: Unknown arch operation: frobnicate"))
        assertTrue(mcp("read", "layer" to "lc").startsWith("error: read requires {layer: fn, soi}"))
        assertEquals("error: read fn requires {soi}", mcp("read", "layer" to "fn"))
        assertEquals("error: no block 'Ghost'", mcp("read", "layer" to "lg", "component" to "Ghost"))
        // Without its functional SoI in the model, MissionConfiguration cannot describe itself.
        assertTrue(mcp("plan", "id" to "part3.lg.mission-configuration")
            .startsWith("error: no block named 'SOI - Pasture Sentinel' with a state machine"))
    }
}

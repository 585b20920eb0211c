/*
 * Turns console lines into calls on the admin, DLQ, schema, lineage, cost and sentinel-toolkit
 * objects. The constructor registers each command under the first word of its usage line, and run
 * passes each non-blank input line to execute. execute looks the command up, checks the argument
 * count against the usage's angle-bracket markers, calls the action and renders its result as
 * text. List results print one element per line and other results go through String.valueOf; any
 * RuntimeException from an action, such as a bad number, comes back as a single error: line.
 */
package com.cydato.core.admin;

import com.cydato.core.engine.DlqManager;
import com.cydato.core.engine.TopicConfig;
import com.cydato.core.engine.ai.SentinelToolkit;
import com.cydato.core.governance.LineageTracker;
import com.cydato.core.governance.TenantCostTracker;
import com.cydato.core.schema.SchemaStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The node's operator console: one command a line, its arguments split on blanks.
 *
 * <p>Commands are every {@link CliCommands} command, the {@link AdminOperations} jobs that
 * CliCommands lacks, the {@link SentinelToolkit} tools that change the node, and {@code help}.
 * An unknown command or a bad argument answers one {@code error:} line; the console reads on.
 */
public final class NodeConsole {

    private static final Logger log = LoggerFactory.getLogger(NodeConsole.class);

    /** A command's usage line ({@code <arg>} required, {@code [arg]} optional) and its action. */
    private record Command(String usage, Function<String[], Object> action) {}

    /**
     * The map keeps insertion order, so help lists usages in the order added, and a replaced
     * command keeps its first place.
     */
    private final Map<String, Command> commands = new LinkedHashMap<>();

    public NodeConsole(AdminOperations admin, DlqManager dlq, SchemaStore schemas,
                       LineageTracker lineage, TenantCostTracker costs, SentinelToolkit toolkit) {
        add("lineage", a -> CliCommands.lineage(lineage));
        add("classify-topic <topic> <level>", a -> CliCommands.classifyTopic(lineage, a[0], a[1]));
        add("schema-list", a -> CliCommands.schemaList(schemas));
        add("schema-get <subject>", a -> CliCommands.schemaGet(schemas, a[0]));
        // The first argument is the maximum, 20 when absent, and the second is the source topic,
        // null when absent; CliCommands takes them the other way round.
        add("dlq-inspect [max] [source-topic]", a -> CliCommands.dlqInspect(dlq,
                a.length > 1 ? a[1] : null, a.length > 0 ? Integer.parseInt(a[0]) : 20));
        add("dlq-replay <offset>", a -> CliCommands.dlqReplay(dlq, Long.parseLong(a[0])));
        add("dlq-purge <before-offset>", a -> CliCommands.dlqPurge(dlq, Long.parseLong(a[0])));
        add("reset-offsets <group> <topic> <to-earliest|to-latest|to-offset:N>",
                a -> CliCommands.resetOffsets(admin, a[0], a[1], a[2]));
        add("describe-cluster", a -> CliCommands.describeCluster(admin));
        add("cost-report", a -> CliCommands.costReport(costs));
        add("reassign-partitions <topic:partition=shard>...", a -> admin.reassignPartitions(assignments(a)));
        add("preferred-leader-election <topic>", a -> admin.preferredLeaderElection(a[0]));
        add("force-delete-topic <topic>", a -> "Deleted " + admin.forceDeleteTopic(a[0]) + " partitions");
        add("flush", a -> toolkit.flushAllSegments());
        add("compact <topic> <before-offset>", a -> toolkit.compactTopic(a[0], Long.parseLong(a[1])));
        add("rebalance", a -> toolkit.rebalancePartitions());
        add("force-gc", a -> toolkit.forceGC());
        add("tune <parameter> <value>", a -> toolkit.tuneParameter(a[0], a[1]));
        add("snapshot", a -> toolkit.createSnapshot());
        add("evict <topic> <partition> <before-offset>",
                a -> toolkit.evictOldData(a[0], Integer.parseInt(a[1]), Long.parseLong(a[2])));
        add("create-topic <topic> <partitions>", a -> toolkit.createTopic(a[0], Integer.parseInt(a[1])));
        add("delete-topic <topic>", a -> toolkit.deleteTopic(a[0]));
        add("repartition-topic <topic> <partitions>", a -> toolkit.updatePartitions(a[0], Integer.parseInt(a[1])));
        // The first argument is the topic, and the rest are its key=value settings.
        add("update-topic-config <topic> <key=value>...", a -> toolkit.updateTopicConfig(a[0], topicConfig(a)));
        add("pending-approvals", a -> toolkit.listPendingApprovals());
        // The deciding name defaults to console when none is given.
        add("approve <request-id> [by]", a -> toolkit.approvalDecision(a[0], true, a.length > 1 ? a[1] : "console"));
        add("reject <request-id> [by]", a -> toolkit.approvalDecision(a[0], false, a.length > 1 ? a[1] : "console"));
        // The list is built on each call, so help also shows commands added after construction.
        add("help", a -> commands.values().stream().map(Command::usage).collect(Collectors.joining("\n")));
    }

    /** Adds a command named by the usage line's first word; the node adds its sentinel's commands so. */
    public void add(String usage, Function<String[], Object> action) {
        // A usage whose first word is already registered replaces that command.
        commands.put(usage.split(" ")[0], new Command(usage, action));
    }

    /** Reads commands until end of input and prints each answer; blank lines are skipped. */
    public void run(Reader in, PrintStream out) {
        // Closing the BufferedReader also closes in, once input ends or fails.
        try (BufferedReader reader = new BufferedReader(in)) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.isBlank()) {
                    out.println(execute(line));
                }
            }
        } catch (IOException e) {
            log.warn("Console input failed: {}", e.getMessage());
        }
        log.info("Console input ended");
    }

    /** Runs one command line and returns its answer, or a one-line error. */
    public String execute(String line) {
        // Surrounding blanks are stripped and runs of whitespace split the words, so '  schema-get
        // orders ' gives schema-get and orders. An empty line gives the word '' and therefore an
        // unknown-command error.
        String[] words = line.strip().split("\\s+");
        Command command = commands.get(words[0]);
        if (command == null) {
            return "error: unknown command '" + words[0] + "' (try help)";
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        // Each '<' in the usage is a required argument; bracketed optional ones are not counted,
        // and extra arguments are passed on. evict needs three arguments, and reset-offsets also
        // counts three, since its alternatives sit inside one pair of angle brackets.
        if (args.length < command.usage().chars().filter(c -> c == '<').count()) {
            return "error: usage: " + command.usage();
        }
        try {
            Object result = command.action().apply(args);
            if (result instanceof List<?> list) {
                return list.isEmpty() ? "(none)" : list.stream().map(String::valueOf).collect(Collectors.joining("\n"));
            }
            // stripTrailing drops a trailing newline from the answer; a null result prints as
            // null.
            return String.valueOf(result).stripTrailing();
        } catch (RuntimeException e) {
            // Only RuntimeExceptions are caught. Newlines in the message become spaces so the
            // error stays one line, and an exception without a message shows its toString.
            return "error: " + (e.getMessage() != null ? e.getMessage() : e.toString()).replace('\n', ' ');
        }
    }

    private static Map<String, Integer> assignments(String[] args) {
        Map<String, Integer> assignments = new LinkedHashMap<>();
        for (String arg : args) {
            // The last '=' splits the pair, so orders:3=2 maps the key orders:3 to shard 2. A
            // shard that is not a number throws NumberFormatException, which execute reports as an
            // error line.
            int eq = arg.lastIndexOf('=');
            if (eq < 0) {
                throw new IllegalArgumentException("expected topic:partition=shard, got '" + arg + "'");
            }
            assignments.put(arg.substring(0, eq), Integer.parseInt(arg.substring(eq + 1)));
        }
        return assignments;
    }

    /** Reads {@code key=value} arguments as the {@code topic.<name>.<key>} settings of {@link TopicConfig}. */
    private static TopicConfig topicConfig(String[] args) {
        Properties props = new Properties();
        // args[0] is the topic; the usage check guarantees it and at least one pair.
        for (String arg : Arrays.copyOfRange(args, 1, args.length)) {
            String[] kv = arg.split("=", 2);
            // retention.ms=3600000 for orders becomes topic.orders.retention.ms=3600000; an
            // argument without '=' sets an empty value.
            props.setProperty("topic." + args[0] + "." + kv[0], kv.length > 1 ? kv[1] : "");
        }
        return TopicConfig.fromProperties(args[0], props);
    }
}

package com.cydato.core.engine.ai;

import com.cydato.common.config.StreamFlowConfig;
import com.cydato.core.engine.ai.PlatformSentinel.Severity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Multi-channel notification system for Platform Sentinel health reports.
 *
 * <p>The reporter dispatches {@link PlatformSentinel.HealthReport} instances to a
 * configurable set of {@link NotificationChannel} implementations.  Channels can
 * be enabled/disabled via StreamFlow configuration and each channel applies its
 * own severity filter so that, for example, email only receives WARN+ messages
 * while the log channel captures everything.
 *
 * <h3>Supported channels</h3>
 * <table>
 *   <tr><th>Channel</th><th>Transport</th><th>Config Prefix</th></tr>
 *   <tr><td>Slack</td><td>HTTP POST (webhook)</td><td>{@code ai.sentinel.notify.slack}</td></tr>
 *   <tr><td>Teams</td><td>HTTP POST (Adaptive Card)</td><td>{@code ai.sentinel.notify.teams}</td></tr>
 *   <tr><td>Email</td><td>SMTP via raw socket</td><td>{@code ai.sentinel.notify.email}</td></tr>
 *   <tr><td>Webhook</td><td>Generic HTTP POST</td><td>{@code ai.sentinel.notify.webhook}</td></tr>
 *   <tr><td>Log</td><td>SLF4J structured logger</td><td>{@code ai.sentinel.notify.log}</td></tr>
 * </table>
 *
 * <p>All HTTP channels use {@link HttpURLConnection} with a 5-second connect / 10-second
 * read timeout and no external dependencies.  The SMTP channel implements the minimal
 * subset of RFC 5321 (EHLO, MAIL FROM, RCPT TO, DATA, QUIT) over a plain TCP socket.
 */
public class SentinelReporter {

    private static final Logger log = LoggerFactory.getLogger(SentinelReporter.class);

    private static final DateTimeFormatter ISO_FMT = DateTimeFormatter.ISO_INSTANT;

    /**
     * Iteration works on a snapshot, so addChannel during a dispatch neither throws
     * ConcurrentModificationException nor reaches the loop already running.
     */
    private final CopyOnWriteArrayList<NotificationChannel> channels = new CopyOnWriteArrayList<>();

    // ── Constructors ─────────────────────────────────────────────────────────

    /**
     * Create a reporter loading channels from configuration.
     *
     * @param config StreamFlow configuration
     */
    public SentinelReporter(StreamFlowConfig config) {
        loadChannels(config);
    }

    /**
     * Create a reporter with a pre-built list of channels.
     *
     * @param channels notification channels to use
     */
    public SentinelReporter(List<NotificationChannel> channels) {
        this.channels.addAll(channels);
    }

    // ── Core dispatch ────────────────────────────────────────────────────────

    /**
     * Send a full health report to all enabled channels whose severity filter
     * is satisfied by the report's diagnosis severity.
     *
     * @param report the health report to dispatch
     */
    public void sendReport(PlatformSentinel.HealthReport report) {
        // A null report or diagnosis throws here, before any channel is tried.
        var reportSeverity = report.diagnosis().severity();
        for (NotificationChannel ch : channels) {
            // Disabled channels and channels whose minimum is above the severity are skipped. Each
            // send is isolated, so one failing channel does not stop the ones after it.
            if (!ch.isEnabled() || !ch.accepts(reportSeverity)) continue;
            try {
                ch.send(report);
            } catch (Exception e) {
                // Only the exception message is logged, not the stack trace.
                log.warn("Failed to send report via channel '{}': {}", ch.name(), e.getMessage());
            }
        }
    }

    /**
     * Send an alert message to all enabled channels at or above the given severity.
     *
     * @param message  alert text
     * @param severity alert severity
     */
    public void sendAlert(String message, PlatformSentinel.Severity severity) {
        for (NotificationChannel ch : channels) {
            if (!ch.isEnabled() || !ch.accepts(severity)) continue;
            try {
                ch.sendAlert(message, severity);
            } catch (Exception e) {
                log.warn("Failed to send alert via channel '{}': {}", ch.name(), e.getMessage());
            }
        }
    }

    /**
     * Return an unmodifiable snapshot of this reporter's notification channels.
     *
     * @return the configured notification channels
     */
    public List<NotificationChannel> getChannels() {
        // This is a copy: channels added later are not reflected in the returned list, and the
        // list cannot be modified.
        return List.copyOf(channels);
    }

    /**
     * Add a notification channel programmatically.
     *
     * @param channel the channel to add
     */
    public void addChannel(NotificationChannel channel) {
        this.channels.add(channel);
    }

    // ── Formatting helpers ───────────────────────────────────────────────────

    /**
     * Format a {@link PlatformSentinel.HealthReport} as a full Markdown document,
     * used as the body of email reports.
     *
     * @param report health report
     * @return Markdown-formatted string
     */
    public static String formatReport(PlatformSentinel.HealthReport report) {
        StringBuilder sb = new StringBuilder(1024);
        sb.append("# StreamFlow Sentinel Report\n\n");
        sb.append("**Timestamp:** ").append(ISO_FMT.format(report.timestamp())).append("\n");
        sb.append("**Status:** ").append(report.status()).append("\n\n");

        // Diagnosis section
        var diag = report.diagnosis();
        sb.append("## Diagnosis\n\n");
        sb.append("| Field | Value |\n|---|---|\n");
        sb.append("| Issue | ").append(diag.issue()).append(" |\n");
        sb.append("| Severity | ").append(diag.severity()).append(" |\n");
        // Confidence is treated as a fraction and scaled by 100. For example, 0.876 renders as
        // "88%".
        sb.append("| Confidence | ").append(String.format("%.0f%%", diag.confidence() * 100)).append(" |\n");
        sb.append("| Description | ").append(diag.description()).append(" |\n");
        sb.append("| Recommendation | ").append(diag.recommendation()).append(" |\n\n");

        // Metrics section
        var m = report.metrics();
        sb.append("## Metrics\n\n");
        sb.append("| Metric | Value |\n|---|---|\n");
        sb.append("| Heap Used | ").append(formatBytes(m.heapUsedBytes())).append(" |\n");
        sb.append("| Heap Max | ").append(formatBytes(m.heapMaxBytes())).append(" |\n");
        // heapUsagePercent is also treated as a fraction. For example, 0.734 renders as "73.4%".
        sb.append("| Heap Usage | ").append(String.format("%.1f%%", m.heapUsagePercent() * 100)).append(" |\n");
        sb.append("| Active Threads | ").append(m.activeThreads()).append(" |\n");
        sb.append("| Throughput | ").append(String.format("%.0f evt/s", m.throughputEventsPerSec())).append(" |\n");
        sb.append("| Avg Latency | ").append(String.format("%.2f ms", m.avgLatencyMs())).append(" |\n");
        sb.append("| Consumer Lag | ").append(m.consumerLag()).append(" |\n");
        // Four decimals: an error rate of 0.00012 renders as "0.0001".
        sb.append("| Error Rate | ").append(String.format("%.4f", m.errorRate())).append(" |\n");
        sb.append("| Replication Lag | ").append(m.replicationLagMs()).append(" ms |\n");
        sb.append("| Disk Used | ").append(formatBytes(m.diskUsedBytes())).append(" |\n\n");

        // Predictions section
        if (report.predictions() != null && !report.predictions().isEmpty()) {
            sb.append("## Predictions\n\n");
            for (var p : report.predictions()) {
                sb.append("- **").append(p.type()).append("** (confidence: ")
                  .append(String.format("%.0f%%", p.confidence() * 100))
                  .append(", ETA: ").append(p.estimatedTimeToFailure()).append("): ")
                  .append(p.recommendedAction()).append("\n");
            }
        }

        return sb.toString();
    }

    /**
     * Format a {@link PlatformSentinel.HealthReport} as a Slack Block Kit JSON payload.
     *
     * @param report health report
     * @return Slack-formatted JSON string
     */
    public static String formatSlackPayload(PlatformSentinel.HealthReport report) {
        var diag = report.diagnosis();
        var m = report.metrics();
        // The switch expression must cover every status constant. Adding a status makes this and
        // formatTeamsPayload fail to compile until a case is added.
        String emoji = switch (report.status()) {
            case HEALTHY  -> ":white_check_mark:";
            case WARNING  -> ":warning:";
            case DEGRADED -> ":red_circle:";
            case DOWN     -> ":skull:";
        };

        StringBuilder sb = new StringBuilder(2048);
        sb.append("{\"blocks\":[");

        // Header block
        sb.append("{\"type\":\"header\",\"text\":{\"type\":\"plain_text\",\"text\":\"")
          .append(emoji).append(" StreamFlow Sentinel: ").append(report.status()).append("\"}},");

        // Section: diagnosis fields
        sb.append("{\"type\":\"section\",\"fields\":[");
        // Free-text diagnosis fields are escaped. Status, severity, formatted numbers and
        // timestamps are inserted as-is into the JSON strings.
        sb.append("{\"type\":\"mrkdwn\",\"text\":\"*Issue:*\\n").append(escapeJson(diag.issue())).append("\"},");
        sb.append("{\"type\":\"mrkdwn\",\"text\":\"*Severity:*\\n").append(diag.severity()).append("\"},");
        sb.append("{\"type\":\"mrkdwn\",\"text\":\"*Confidence:*\\n")
          .append(String.format("%.0f%%", diag.confidence() * 100)).append("\"},");
        sb.append("{\"type\":\"mrkdwn\",\"text\":\"*Recommendation:*\\n")
          .append(escapeJson(diag.recommendation())).append("\"}");
        sb.append("]},");

        // Section: metrics
        sb.append("{\"type\":\"section\",\"fields\":[");
        sb.append("{\"type\":\"mrkdwn\",\"text\":\"*Heap:*\\n")
          .append(String.format("%.1f%%", m.heapUsagePercent() * 100))
          .append(" (").append(formatBytes(m.heapUsedBytes())).append(")\"},");
        sb.append("{\"type\":\"mrkdwn\",\"text\":\"*Throughput:*\\n")
          .append(String.format("%.0f evt/s", m.throughputEventsPerSec())).append("\"},");
        sb.append("{\"type\":\"mrkdwn\",\"text\":\"*Latency:*\\n")
          .append(String.format("%.2f ms", m.avgLatencyMs())).append("\"},");
        sb.append("{\"type\":\"mrkdwn\",\"text\":\"*Error Rate:*\\n")
          .append(String.format("%.4f", m.errorRate())).append("\"}");
        sb.append("]},");

        // Timestamp context block
        sb.append("{\"type\":\"context\",\"elements\":[");
        sb.append("{\"type\":\"mrkdwn\",\"text\":\"").append(ISO_FMT.format(report.timestamp())).append("\"}");
        sb.append("]}");

        // This closes the blocks array and the outer object. Every block added above must keep the
        // brackets balanced with these closers.
        sb.append("]}");
        return sb.toString();
    }

    /**
     * Format a {@link PlatformSentinel.HealthReport} as a Microsoft Teams Adaptive Card JSON payload.
     *
     * @param report health report
     * @return Teams Adaptive Card JSON string
     */
    public static String formatTeamsPayload(PlatformSentinel.HealthReport report) {
        var diag = report.diagnosis();
        var m = report.metrics();
        String color = switch (report.status()) {
            case HEALTHY  -> "good";
            case WARNING  -> "warning";
            // DEGRADED and DOWN share the same colour, so only the title text tells them apart.
            case DEGRADED -> "attention";
            case DOWN     -> "attention";
        };

        StringBuilder sb = new StringBuilder(2048);
        sb.append("{\"type\":\"message\",\"attachments\":[{");
        sb.append("\"contentType\":\"application/vnd.microsoft.card.adaptive\",");
        sb.append("\"content\":{");
        sb.append("\"$schema\":\"http://adaptivecards.io/schemas/adaptive-card.json\",");
        sb.append("\"type\":\"AdaptiveCard\",\"version\":\"1.4\",");
        sb.append("\"body\":[");

        // Title TextBlock
        sb.append("{\"type\":\"TextBlock\",\"size\":\"Large\",\"weight\":\"Bolder\",")
          .append("\"text\":\"StreamFlow Sentinel: ").append(report.status())
          .append("\",\"color\":\"").append(color).append("\"},");

        // Facts for diagnosis
        sb.append("{\"type\":\"FactSet\",\"facts\":[");
        sb.append("{\"title\":\"Issue\",\"value\":\"").append(escapeJson(diag.issue())).append("\"},");
        sb.append("{\"title\":\"Severity\",\"value\":\"").append(diag.severity()).append("\"},");
        sb.append("{\"title\":\"Confidence\",\"value\":\"")
          .append(String.format("%.0f%%", diag.confidence() * 100)).append("\"},");
        sb.append("{\"title\":\"Recommendation\",\"value\":\"").append(escapeJson(diag.recommendation())).append("\"}");
        sb.append("]},");

        // Metrics facts
        sb.append("{\"type\":\"TextBlock\",\"text\":\"Metrics\",\"weight\":\"Bolder\"},");
        sb.append("{\"type\":\"FactSet\",\"facts\":[");
        sb.append("{\"title\":\"Heap Usage\",\"value\":\"")
          .append(String.format("%.1f%%", m.heapUsagePercent() * 100)).append("\"},");
        sb.append("{\"title\":\"Throughput\",\"value\":\"")
          .append(String.format("%.0f evt/s", m.throughputEventsPerSec())).append("\"},");
        sb.append("{\"title\":\"Avg Latency\",\"value\":\"")
          .append(String.format("%.2f ms", m.avgLatencyMs())).append("\"},");
        sb.append("{\"title\":\"Consumer Lag\",\"value\":\"").append(m.consumerLag()).append("\"},");
        sb.append("{\"title\":\"Error Rate\",\"value\":\"")
          .append(String.format("%.4f", m.errorRate())).append("\"},");
        sb.append("{\"title\":\"Replication Lag\",\"value\":\"").append(m.replicationLagMs()).append(" ms\"}");
        sb.append("]},");

        // Timestamp
        sb.append("{\"type\":\"TextBlock\",\"text\":\"")
          .append(ISO_FMT.format(report.timestamp()))
          .append("\",\"isSubtle\":true,\"size\":\"Small\"}");

        // This closes, in order, the body array, the card content, the attachment object, the
        // attachments array and the message object.
        sb.append("]}}]}");
        return sb.toString();
    }

    // ── Channel loading ──────────────────────────────────────────────────────

    private void loadChannels(StreamFlowConfig config) {
        // Slack
        if (config.getBoolean("ai.sentinel.notify.slack.enabled", false)) {
            String webhook = config.getString("ai.sentinel.notify.slack.webhook", "");
            Severity sev = parseSeverity(config.getString("ai.sentinel.notify.slack.severity", "WARN"));
            // An enabled channel with an empty webhook is skipped, and no log line says so.
            if (!webhook.isEmpty()) {
                channels.add(new SlackChannel(webhook, sev));
                log.info("Loaded Slack notification channel (severity >= {})", sev);
            }
        }

        // Teams
        if (config.getBoolean("ai.sentinel.notify.teams.enabled", false)) {
            String webhook = config.getString("ai.sentinel.notify.teams.webhook", "");
            Severity sev = parseSeverity(config.getString("ai.sentinel.notify.teams.severity", "WARN"));
            if (!webhook.isEmpty()) {
                channels.add(new TeamsChannel(webhook, sev));
                log.info("Loaded Teams notification channel (severity >= {})", sev);
            }
        }

        // Email
        if (config.getBoolean("ai.sentinel.notify.email.enabled", false)) {
            String to = config.getString("ai.sentinel.notify.email.to", "");
            String smtpHost = config.getString("ai.sentinel.notify.email.smtp.host", "localhost");
            // The default is port 587 on localhost. The session itself is the plain command
            // sequence below, with no TLS or authentication step.
            int smtpPort = config.getInt("ai.sentinel.notify.email.smtp.port", 587);
            Severity sev = parseSeverity(config.getString("ai.sentinel.notify.email.severity", "WARN"));
            if (!to.isEmpty()) {
                channels.add(new EmailChannel(to, smtpHost, smtpPort, sev));
                log.info("Loaded Email notification channel (to={}, severity >= {})", to, sev);
            }
        }

        // Webhook
        if (config.getBoolean("ai.sentinel.notify.webhook.enabled", false)) {
            String url = config.getString("ai.sentinel.notify.webhook.url", "");
            // Webhook and log default to INFO, while Slack, Teams and email default to WARN.
            Severity sev = parseSeverity(config.getString("ai.sentinel.notify.webhook.severity", "INFO"));
            if (!url.isEmpty()) {
                channels.add(new WebhookChannel(url, sev));
                log.info("Loaded Webhook notification channel (url={}, severity >= {})", url, sev);
            }
        }

        // Log (enabled by default)
        if (config.getBoolean("ai.sentinel.notify.log.enabled", true)) {
            Severity sev = parseSeverity(config.getString("ai.sentinel.notify.log.severity", "INFO"));
            channels.add(new LogChannel(sev));
            log.info("Loaded Log notification channel (severity >= {})", sev);
        }
    }

    /**
     * trim and toUpperCase let " warn " parse as WARN. Any unknown name falls back to INFO without
     * a log line, so a misspelled setting changes the channel's threshold silently.
     */
    private static Severity parseSeverity(String s) {
        try {
            return Severity.valueOf(s.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return Severity.INFO;
        }
    }

    // ── NotificationChannel interface ────────────────────────────────────────

    /**
     * A notification delivery channel for Sentinel reports and alerts.
     *
     * <p>Each channel has a name, an enabled flag, and a minimum severity filter.
     * The reporter dispatches messages only when the message severity satisfies
     * the channel's minimum severity.
     */
    public interface NotificationChannel {
        /** @return human-readable channel name (e.g. "slack", "email") */
        String name();

        /** @return whether this channel is currently enabled */
        boolean isEnabled();

        /**
         * Check whether this channel should receive a message of the given severity.
         *
         * @param messageSeverity the severity of the message being dispatched
         * @return {@code true} if the message should be delivered
         */
        boolean accepts(Severity messageSeverity);

        /**
         * Send a full health report.
         *
         * @param report the report to deliver
         * @throws Exception on transport failure
         */
        void send(PlatformSentinel.HealthReport report) throws Exception;

        /**
         * Send a severity-tagged alert message.
         *
         * @param message  alert text
         * @param severity alert severity
         * @throws Exception on transport failure
         */
        void sendAlert(String message, Severity severity) throws Exception;
    }

    // ── Abstract base channel ────────────────────────────────────────────────

    private static abstract class AbstractChannel implements NotificationChannel {
        private final Severity minSeverity;
        /**
         * This is volatile so that setEnabled from another thread is seen by the next dispatch
         * loop without extra locking.
         */
        private volatile boolean enabled = true;

        AbstractChannel(Severity minSeverity) {
            this.minSeverity = minSeverity;
        }

        @Override public boolean isEnabled() { return enabled; }

        @Override
        public boolean accepts(Severity messageSeverity) {
            // This relies on the declaration order of Severity: a constant declared later counts
            // as at least as severe as any declared before it, so a channel accepts its own
            // minimum and everything declared after it. Reordering the enum silently changes which
            // channels receive which messages.
            return messageSeverity.ordinal() >= minSeverity.ordinal();
        }

        public void setEnabled(boolean enabled) { this.enabled = enabled; }

        Severity minSeverity() { return minSeverity; }
    }

    // ── SlackChannel ─────────────────────────────────────────────────────────

    /**
     * Posts health reports and alerts to a Slack channel via an incoming webhook,
     * formatted with Slack Block Kit blocks.
     */
    public static class SlackChannel extends AbstractChannel {
        private final String webhookUrl;

        /**
         * @param webhookUrl  Slack incoming webhook URL
         * @param minSeverity minimum severity to deliver
         */
        public SlackChannel(String webhookUrl, Severity minSeverity) {
            super(minSeverity);
            this.webhookUrl = webhookUrl;
        }

        @Override public String name() { return "slack"; }

        @Override
        public void send(PlatformSentinel.HealthReport report) throws Exception {
            String payload = formatSlackPayload(report);
            postJson(webhookUrl, payload);
        }

        @Override
        public void sendAlert(String message, Severity severity) throws Exception {
            String emoji = switch (severity) {
                case INFO     -> ":information_source:";
                case WARN     -> ":warning:";
                case CRITICAL -> ":rotating_light:";
            };
            // The single text field carries Slack mrkdwn: asterisks make the header bold. The Java
            // "\\n" is a JSON newline escape that puts the message on its own line.
            String payload = "{\"text\":\"" + emoji + " *StreamFlow Sentinel Alert [" + severity + "]*\\n"
                    + escapeJson(message) + "\"}";
            postJson(webhookUrl, payload);
        }
    }

    // ── TeamsChannel ─────────────────────────────────────────────────────────

    /**
     * Posts health reports and alerts to a Microsoft Teams channel via an incoming webhook,
     * formatted as Adaptive Cards.
     */
    public static class TeamsChannel extends AbstractChannel {
        private final String webhookUrl;

        /**
         * @param webhookUrl  Teams incoming webhook URL
         * @param minSeverity minimum severity to deliver
         */
        public TeamsChannel(String webhookUrl, Severity minSeverity) {
            super(minSeverity);
            this.webhookUrl = webhookUrl;
        }

        @Override public String name() { return "teams"; }

        @Override
        public void send(PlatformSentinel.HealthReport report) throws Exception {
            String payload = formatTeamsPayload(report);
            postJson(webhookUrl, payload);
        }

        @Override
        public void sendAlert(String message, Severity severity) throws Exception {
            String color = switch (severity) {
                case INFO     -> "default";
                case WARN     -> "warning";
                case CRITICAL -> "attention";
            };
            String payload = "{\"type\":\"message\",\"attachments\":[{"
                    + "\"contentType\":\"application/vnd.microsoft.card.adaptive\","
                    + "\"content\":{"
                    + "\"$schema\":\"http://adaptivecards.io/schemas/adaptive-card.json\","
                    + "\"type\":\"AdaptiveCard\",\"version\":\"1.4\","
                    + "\"body\":[{\"type\":\"TextBlock\",\"text\":\"StreamFlow Sentinel Alert ["
                    + severity + "]\",\"weight\":\"Bolder\",\"color\":\"" + color + "\"},"
                    + "{\"type\":\"TextBlock\",\"text\":\"" + escapeJson(message) + "\",\"wrap\":true}"
                    + "]}}]}";
            postJson(webhookUrl, payload);
        }
    }

    // ── EmailChannel ─────────────────────────────────────────────────────────

    /**
     * Sends health reports and alerts via a raw SMTP socket connection.
     *
     * <p>Implements the minimal RFC 5321 command subset: EHLO, MAIL FROM,
     * RCPT TO, DATA, and QUIT.
     */
    public static class EmailChannel extends AbstractChannel {
        private static final Logger emailLog = LoggerFactory.getLogger(EmailChannel.class);

        private final String toAddress;
        private final String smtpHost;
        private final int smtpPort;

        /**
         * @param toAddress   recipient email address
         * @param smtpHost    SMTP server hostname
         * @param smtpPort    SMTP server port
         * @param minSeverity minimum severity to deliver
         */
        public EmailChannel(String toAddress, String smtpHost, int smtpPort, Severity minSeverity) {
            super(minSeverity);
            this.toAddress = toAddress;
            this.smtpHost = smtpHost;
            this.smtpPort = smtpPort;
        }

        @Override public String name() { return "email"; }

        @Override
        public void send(PlatformSentinel.HealthReport report) throws Exception {
            // The subject combines the status and the issue text. Alerts use the severity in the
            // subject instead.
            String subject = "StreamFlow Sentinel: " + report.status()
                    + " - " + report.diagnosis().issue();
            String body = formatReport(report);
            sendEmail(subject, body);
        }

        @Override
        public void sendAlert(String message, Severity severity) throws Exception {
            String subject = "StreamFlow Sentinel Alert [" + severity + "]";
            sendEmail(subject, message);
        }

        /**
         * Perform a minimal SMTP transaction to deliver the message.
         */
        private void sendEmail(String subject, String body) throws IOException {
            try (Socket socket = new Socket(smtpHost, smtpPort);
                 BufferedReader reader = new BufferedReader(
                         new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                 PrintWriter writer = new PrintWriter(
                         new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true) {
                     // SMTP lines end in CRLF (RFC 5321), whatever this platform's line separator.
                     @Override
                     public void println() {
                         write("\r\n");
                         flush();
                     }
                 }) {

                // This must be set before the greeting is read. Every readLine below then throws
                // SocketTimeoutException after 10 s of silence instead of blocking forever.
                socket.setSoTimeout(10_000);

                // Read server greeting
                String greeting = readSmtpResponse(reader);
                // An empty greeting means the server closed the connection before saying anything.
                if (greeting == null || !greeting.startsWith("220")) {
                    throw new IOException("SMTP server did not send 220 greeting: " + greeting);
                }

                // EHLO
                writer.println("EHLO streamflow-sentinel");
                String ehloResp = readSmtpResponse(reader);
                if (!ehloResp.startsWith("250")) {
                    throw new IOException("EHLO rejected: " + ehloResp);
                }

                // MAIL FROM
                writer.println("MAIL FROM:<sentinel@streamflow.local>");
                String mailResp = readSmtpResponse(reader);
                if (!mailResp.startsWith("250")) {
                    throw new IOException("MAIL FROM rejected: " + mailResp);
                }

                // RCPT TO
                writer.println("RCPT TO:<" + toAddress + ">");
                String rcptResp = readSmtpResponse(reader);
                if (!rcptResp.startsWith("250")) {
                    throw new IOException("RCPT TO rejected: " + rcptResp);
                }

                // DATA
                writer.println("DATA");
                String dataResp = readSmtpResponse(reader);
                // DATA is the one command answered with 354 (start input) rather than 250. The
                // final 250 arrives only after the terminating dot.
                if (!dataResp.startsWith("354")) {
                    throw new IOException("DATA rejected: " + dataResp);
                }

                // Headers + body
                writer.println("From: StreamFlow Sentinel <sentinel@streamflow.local>");
                writer.println("To: " + toAddress);
                writer.println("Subject: " + subject);
                writer.println("Content-Type: text/plain; charset=UTF-8");
                // The Date header is in RFC 1123 form at UTC, taken when the message is written.
                writer.println("Date: " + Instant.now().atOffset(ZoneOffset.UTC)
                        .format(DateTimeFormatter.RFC_1123_DATE_TIME));
                // The empty line separates the headers above from the message body.
                writer.println();

                // Dot-stuff lines starting with '.' per RFC 5321
                for (String line : body.split("\n")) {
                    // Dot-stuffing: a body line such as ".5 ms" goes out as "..5 ms", so the
                    // server never mistakes it for the end-of-data marker. split drops trailing
                    // empty lines, so a body ending in blank lines loses them.
                    if (line.startsWith(".")) writer.print(".");
                    writer.println(line);
                }
                // A line holding only "." ends the DATA phase. The server answers only after this,
                // so it has to be sent before endResp is read.
                writer.println(".");

                String endResp = readSmtpResponse(reader);
                if (!endResp.startsWith("250")) {
                    throw new IOException("Message delivery failed: " + endResp);
                }

                // QUIT
                writer.println("QUIT");
            }
            // This is reached only if every step returned the expected code. The QUIT reply is not
            // read; the socket closes when the try block ends.
            emailLog.debug("Email sent to {} via {}:{}", toAddress, smtpHost, smtpPort);
        }

        /**
         * Read an SMTP response, joining the lines of a multi-line reply with newlines.
         */
        private static String readSmtpResponse(BufferedReader reader) throws IOException {
            StringBuilder sb = new StringBuilder();
            String line;
            // If the server closes the stream mid-reply, whatever was read so far is returned. On
            // an immediate close that is "", which fails every code check below and becomes an
            // IOException.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                // Multi-line responses use '-' after the code; final line uses ' '
                if (line.length() >= 4 && line.charAt(3) == ' ' || line.length() < 4) break;
                // The newline goes only between lines, so the joined reply never ends with one and
                // startsWith checks see the first line's code.
                sb.append('\n');
            }
            return sb.toString();
        }
    }

    // ── WebhookChannel ───────────────────────────────────────────────────────

    /**
     * Sends health reports and alerts as JSON payloads to an arbitrary HTTP endpoint.
     */
    public static class WebhookChannel extends AbstractChannel {
        private final String url;

        /**
         * @param url         target HTTP endpoint
         * @param minSeverity minimum severity to deliver
         */
        public WebhookChannel(String url, Severity minSeverity) {
            super(minSeverity);
            this.url = url;
        }

        @Override public String name() { return "webhook"; }

        @Override
        public void send(PlatformSentinel.HealthReport report) throws Exception {
            String json = buildReportJson(report);
            postJson(url, json);
        }

        @Override
        public void sendAlert(String message, Severity severity) throws Exception {
            String json = "{\"type\":\"alert\",\"severity\":\"" + severity + "\","
                    + "\"message\":\"" + escapeJson(message) + "\","
                    + "\"timestamp\":\"" + ISO_FMT.format(Instant.now()) + "\"}";
            postJson(url, json);
        }

        private static String buildReportJson(PlatformSentinel.HealthReport report) {
            var m = report.metrics();
            var d = report.diagnosis();
            // Numbers are written unquoted via Java's default double and long formatting, e.g. a
            // confidence of 0.5 becomes 0.5. Unlike the Slack and Teams payloads, this one
            // includes the description and raw byte counts.
            return "{\"type\":\"report\","
                    + "\"timestamp\":\"" + ISO_FMT.format(report.timestamp()) + "\","
                    + "\"status\":\"" + report.status() + "\","
                    + "\"diagnosis\":{"
                    + "\"issue\":\"" + escapeJson(d.issue()) + "\","
                    + "\"severity\":\"" + d.severity() + "\","
                    + "\"confidence\":" + d.confidence() + ","
                    + "\"description\":\"" + escapeJson(d.description()) + "\","
                    + "\"recommendation\":\"" + escapeJson(d.recommendation()) + "\"},"
                    + "\"metrics\":{"
                    + "\"heapUsedBytes\":" + m.heapUsedBytes() + ","
                    + "\"heapMaxBytes\":" + m.heapMaxBytes() + ","
                    + "\"heapUsagePercent\":" + m.heapUsagePercent() + ","
                    + "\"activeThreads\":" + m.activeThreads() + ","
                    + "\"throughputEventsPerSec\":" + m.throughputEventsPerSec() + ","
                    + "\"avgLatencyMs\":" + m.avgLatencyMs() + ","
                    + "\"consumerLag\":" + m.consumerLag() + ","
                    + "\"errorRate\":" + m.errorRate() + ","
                    + "\"replicationLagMs\":" + m.replicationLagMs() + ","
                    + "\"diskUsedBytes\":" + m.diskUsedBytes() + "}}";
        }
    }

    // ── LogChannel ───────────────────────────────────────────────────────────

    /**
     * Writes health reports and alerts to the SLF4J logger.
     *
     * <p>This channel is enabled by default and needs no network access.
     * Messages are logged at the level matching the diagnosis severity:
     * <ul>
     *   <li>{@link Severity#INFO} &rarr; {@code log.info}</li>
     *   <li>{@link Severity#WARN} &rarr; {@code log.warn}</li>
     *   <li>{@link Severity#CRITICAL} &rarr; {@code log.error}</li>
     * </ul>
     */
    public static class LogChannel extends AbstractChannel {
        /**
         * A fixed logger name keeps notifications separate from this class's own diagnostic
         * logger, so they can be routed on their own.
         */
        private static final Logger channelLog = LoggerFactory.getLogger("sentinel.notifications");

        /**
         * @param minSeverity minimum severity to deliver
         */
        public LogChannel(Severity minSeverity) {
            super(minSeverity);
        }

        @Override public String name() { return "log"; }

        @Override
        public void send(PlatformSentinel.HealthReport report) {
            var d = report.diagnosis();
            // The log level follows the diagnosis severity, which is also the value the reporter
            // filtered on. A Severity constant not listed here logs nothing.
            switch (d.severity()) {
                case INFO     -> channelLog.info("[SENTINEL] {} — {} (confidence: {}%)",
                                                 report.status(), d.issue(), String.format("%.0f", d.confidence() * 100));
                case WARN     -> channelLog.warn("[SENTINEL] {} — {} (confidence: {}%)",
                                                 report.status(), d.issue(), String.format("%.0f", d.confidence() * 100));
                case CRITICAL -> channelLog.error("[SENTINEL] {} — {} (confidence: {}%)",
                                                   report.status(), d.issue(), String.format("%.0f", d.confidence() * 100));
            }
        }

        @Override
        public void sendAlert(String message, Severity severity) {
            // The level follows the alert severity. A Severity constant not listed here logs
            // nothing.
            switch (severity) {
                case INFO     -> channelLog.info("[SENTINEL ALERT] {}", message);
                case WARN     -> channelLog.warn("[SENTINEL ALERT] {}", message);
                case CRITICAL -> channelLog.error("[SENTINEL ALERT] {}", message);
            }
        }
    }

    // ── HTTP helper ──────────────────────────────────────────────────────────

    /**
     * POST JSON content to the given URL using {@link HttpURLConnection}.
     *
     * @param urlStr target URL
     * @param json   JSON body
     * @throws IOException on connection or I/O failure
     */
    private static void postJson(String urlStr, String json) throws IOException {
        // A malformed URL makes URI.create throw IllegalArgumentException. Being unchecked, it
        // still lands in the per-channel catch in sendReport and sendAlert.
        HttpURLConnection conn = (HttpURLConnection) URI.create(urlStr).toURL().openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // This is needed before getOutputStream can be used to write the POST body.
            conn.setDoOutput(true);
            conn.setConnectTimeout(5_000);
            conn.setReadTimeout(10_000);

            // Closing the stream finishes the request body. getResponseCode then sends the request
            // if needed and waits for the status, up to the 10 s read timeout.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(json.getBytes(StandardCharsets.UTF_8));
            }

            int code = conn.getResponseCode();
            // A non-2xx status is only logged, not thrown. The caller's catch and its per-channel
            // warning therefore do not fire, and the send counts as completed.
            if (code < 200 || code >= 300) {
                log.warn("Webhook POST returned HTTP {}", code);
            }
        } finally {
            // This runs on both success and exception, so a failed post does not keep the
            // connection.
            conn.disconnect();
        }
    }

    // ── Utility ──────────────────────────────────────────────────────────────

    /** Escape special JSON characters in text fields. */
    static String escapeJson(String s) {
        // Null becomes "", so a missing text field still yields a quoted empty JSON string.
        if (s == null) return "";
        // Backslashes are escaped first, so the backslashes added by the later replacements are
        // not doubled. Example: a"b becomes a\"b, and a line break becomes \n. Other control
        // characters pass through unchanged.
        return s.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }

    /** Format a byte count as a human-readable string. */
    private static String formatBytes(long bytes) {
        // Examples: 512 gives "512 B", 1536 gives "1.5 KiB", 5 368 709 120 gives "5.00 GiB".
        // Negative counts take the first branch, e.g. "-5 B".
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KiB", bytes / 1024.0);
        if (bytes < 1024L * 1024 * 1024) return String.format("%.1f MiB", bytes / (1024.0 * 1024));
        return String.format("%.2f GiB", bytes / (1024.0 * 1024 * 1024));
    }
}

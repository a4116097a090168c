package net.beltaza.moddetector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class RulesTest {

    private final List<String> warnings = new ArrayList<>();

    private Rules read(String yaml) {
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                warnings.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return Rules.read(YamlConfiguration.loadConfiguration(new StringReader(yaml)), log);
    }

    private List<String> hits(Rules rules, String brand, String... channels) {
        return rules.match(brand, Set.of(channels)).stream().map(match -> match.rule().id()).toList();
    }

    @Test
    void globsAndRegexMatchWholeStringsInAnyCase() {
        Rules rules = read("""
                rules:
                  glob: {brands: ["fab*c"], channels: ["a?c:*"]}
                  regex: {brands: ["regex:lunar(client)?"]}
                """);
        assertEquals(List.of("glob"), hits(rules, "FABRIC"));
        assertEquals(List.of(), hits(rules, "fabric-loader"));
        assertEquals(List.of("glob"), hits(rules, null, "abc:main"));
        assertEquals(List.of(), hits(rules, null, "abbc:main"));
        assertEquals(List.of("regex"), hits(rules, "LunarClient"));
        assertEquals(List.of(), hits(rules, "lunarclient2"));
    }

    @Test
    void brokenRulesAreReportedAndTheRestKept() {
        Rules rules = read("""
                rules:
                  broken: {brands: ["regex:(", "ok"], action: banana}
                  empty: {brands: [" "], channels: ["regex:["]}
                  off: {brands: ["*"], enabled: false}
                """);
        assertEquals(List.of("broken"), rules.all().stream().map(Rules.Rule::id).toList());
        assertEquals(Rules.Action.NOTIFY, rules.all().get(0).action());
        assertEquals(List.of("broken"), hits(rules, "OK"));
        assertTrue(warnings.stream().anyMatch(w -> w.contains("rules.broken.brands: 'regex:(' is not a valid pattern")));
        assertTrue(warnings.stream().anyMatch(w -> w.contains("'banana' is not log, notify, kick or command")));
        assertTrue(warnings.stream().anyMatch(w -> w.contains("rules.empty has no usable brand or channel pattern")));
    }
}

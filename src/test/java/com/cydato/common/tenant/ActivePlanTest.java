package com.cydato.common.tenant;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.core.engine.ai.ApprovalGate;
import com.cydato.core.engine.ai.GemmaLlmService;
import com.cydato.core.engine.ai.GemmaSentinel;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ActivePlanTest {

    @Test
    void freePlanRefusesLocalModel(@TempDir Path dir) throws Exception {
        Path model = Files.write(dir.resolve("model.bin"), new byte[16]);
        GemmaLlmService llm = GemmaLlmService.getInstance();
        var e = assertThrows(IllegalStateException.class, () ->
                llm.configure(model, new GemmaSentinel.GemmaConfig(256, 1, 64, 2)));
        assertTrue(e.getMessage().contains("GEMMA4_LOCAL"));
        assertFalse(llm.isLoaded());
    }

    @Test
    void freePlanAutoApprovesCriticalActions() {
        ApprovalGate gate = new ApprovalGate();
        gate.requestApproval("rebalance", ApprovalGate.RiskLevel.CRITICAL, "rebalance all");
        assertTrue(gate.isApproved("rebalance"));
        assertTrue(gate.getPendingRequests().isEmpty());
    }
}

package com.cydato.core.storage;

import java.nio.file.Path;

/** Work unit for the parallel recovery pool: one partition directory of a topic. */
record PartDir(String topic, int part, Path dir) {}

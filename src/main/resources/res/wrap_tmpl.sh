#!/bin/sh
# Wrapper script generated %1$tF %1$tT for %2$s.
# Runs the JAR below with the first of these Java executables that is present.
for J in %3$s; do [ -x "$J" ] && break; done
exec env%6$s "$J" %5$s -jar "%4$s" "$@"

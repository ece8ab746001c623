#!/bin/bash
# Starts the app from its launcher in its host, Robolectric, with the stand-in server:
#   ./start.sh [--press LABEL]... [image ...]
# Each --press answers the next dialog with the button of that label; images become camera frames.
set -e
cd "$(dirname "$0")"
presses=(); images=()
while [ $# -gt 0 ]; do
  case "$1" in
    --press) presses+=("$2"); shift 2 ;;
    *) images+=("$(realpath "$1")"); shift ;;
  esac
done
mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false \
  -Dlaunch.press="$(IFS=,; echo "${presses[*]}")" -Dlaunch.images="$(IFS=,; echo "${images[*]}")"

#!/usr/bin/env bash
# The start: runs the app under Robolectric from its launcher activity against the stand-in
# servers (started on 127.0.0.1), to the main navigation, follows the deep link if one is given,
# prints the texts on screen and writes target/app-run.png (src/test/.../harness/AppRun.java).
# Usage: bash run.sh [deep link]     e.g. bash run.sh https://www.shop.example/shopping_bag
# At first start the run answers as a user would: Continue on the rooted-device warning, then the
# region APP_REGION (default "United States $USD").
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false \
  -Dapp.link="${1:-}" -Dapp.region="${APP_REGION:-United States \$USD}"

#!/usr/bin/env bash
# Stand-in printers: the print system is the real CUPS; only the printers are stand-ins.
# Adds two raw queues, Receipt and Kitchen, whose devices are TCP ports on this machine
# (socket://127.0.0.1:9100 and :9101): whatever listens there receives the bytes as a
# network receipt printer would. Run it before the program starts: Java reads the
# printer list at first use.
set -e
if ! command -v cupsd > /dev/null || ! command -v lpstat > /dev/null; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q cups cups-bsd
fi
if ! lpstat -r | grep -q 'is running'; then
	cupsd
	for i in $(seq 50); do lpstat -r | grep -q 'is running' && break; sleep 0.2; done
fi
cancel -a -x 2> /dev/null || true
lpadmin -p Receipt -E -v socket://127.0.0.1:9100 2> /dev/null
lpadmin -p Kitchen -E -v socket://127.0.0.1:9101 2> /dev/null
lpstat -v

#!/bin/bash
# The speed test's unanswered host: 10.231.0.2 in a network namespace of the tests' own, joined to this machine
# by a veth pair, that answers no ping. Run by the build before the tests (as root); nothing leaves the machine.
set -eu
ns=superwifi-quiet
ip netns list | grep -qw "$ns" && exit 0
ip netns add "$ns"
ip link add sw-quiet0 type veth peer name sw-quiet1 netns "$ns"
ip addr add 10.231.0.1/30 dev sw-quiet0
ip link set sw-quiet0 up
ip netns exec "$ns" sh -c 'ip addr add 10.231.0.2/30 dev sw-quiet1 && ip link set sw-quiet1 up && sysctl -qw net.ipv4.icmp_echo_ignore_all=1'

#!/bin/bash
# Run once as root by HushTunnel on a Mac (MacSession) when /usr/bin/networksetup is missing:
# makes /usr/bin/networksetup run /usr/sbin/networksetup, and lets admin users run
# "sudo /usr/bin/networksetup" without a password.
ln -sf /usr/sbin/networksetup /usr/bin/networksetup
echo '%admin ALL=(root) NOPASSWD: /usr/bin/networksetup' > /etc/sudoers.d/hushtunnel
chmod 0440 /etc/sudoers.d/hushtunnel

#!/usr/bin/env python3
"""Fails the build when aapt gives a resource another number than R.java (the ids the code is compiled with)."""
import re, sys

def ids(path):
	text = open(path).read()
	found = {}
	for cls, body in re.findall(r'public static final class (\w+) \{(.*?)\n    \}', text, re.S):
		for name, value in re.findall(r'int (\w+) ?= ?(0x[0-9a-fA-F]+|-?\d+);', body):
			found[cls + '.' + name] = int(value, 0)
	return found

kept, made = ids(sys.argv[1]), ids(sys.argv[2])
bad = [n + ': aapt 0x%08x, R.java %s' % (v, '0x%08x' % kept[n] if n in kept else 'none')
	for n, v in sorted(made.items()) if kept.get(n) != v]
if bad:
	sys.exit('resource ids differ from R.java (pin them in res/values/public.xml):\n  ' + '\n  '.join(bad))

#!/usr/bin/env python3
"""Compiles src/main/java with javac, outside Maven, into its own folder, so that several people
can check their work at once in one tree.

  build/check.py                 the files the pom builds (all but its exclude list); prints errors
  build/check.py --with PATH..   the same plus these files or folders (to try bringing them in)
  build/check.py --fixpoint      every file; drops files with errors until the rest compiles, and
                                 prints the exclude list that results (--write-pom puts it in pom.xml)
Needs `mvn -B -q generate-sources` run once (for the AARs and the class path file).
"""
import argparse, hashlib, os, re, subprocess, sys, tempfile, collections

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC = os.path.join(BASE, 'src/main/java')
POM = os.path.join(BASE, 'pom.xml')
TARGET = os.path.join(BASE, 'target')
BEGIN, END = '<!-- EXCLUDES-BEGIN -->', '<!-- EXCLUDES-END -->'


def rel(p):
    return os.path.relpath(p, SRC)


def all_sources():
    out = []
    for d, _, fs in os.walk(SRC):
        for f in fs:
            if f.endswith('.java') and not f.endswith('.2.java'):
                out.append(rel(os.path.join(d, f)))
    return sorted(out)


def pom_excludes():
    s = open(POM).read()
    block = s[s.index(BEGIN):s.index(END)]
    return set(re.findall(r'<exclude>([^<]+)</exclude>', block))


def write_pom(excl):
    s = open(POM).read()
    i, j = s.index(BEGIN) + len(BEGIN), s.index(END)
    indent = '\n                        '
    body = ''.join(indent + '<exclude>%s</exclude>' % e for e in sorted(excl))
    open(POM, 'w').write(s[:i] + body + indent + s[j:])


def stale(cpf):
    """A class path file is stale when the pom's dependencies changed (the exclude list does not count)."""
    pom = open(POM).read()
    key = hashlib.sha1(pom[pom.index('<dependencies>'):pom.index('</dependencies>')].encode()).hexdigest()
    keyf = cpf + '.key'
    if os.path.exists(cpf) and os.path.exists(keyf) and open(keyf).read() == key:
        return False
    open(keyf, 'w').write(key)
    return True


def classpath():
    cpf = os.path.join(TARGET, 'compile-cp.txt')
    if stale(cpf):
        subprocess.run(['mvn', '-B', '-q', 'generate-sources', 'dependency:build-classpath',
                        '-Dmdep.outputFile=' + cpf, '-Dmdep.includeScope=compile'], cwd=BASE, check=True)
    cp = open(cpf).read().strip()
    return cp + ':' + os.path.join(TARGET, 'aar-classes')


def compile_files(files, out):
    rdir = os.path.join(out, 'r')
    r = subprocess.run(['bash', os.path.join(BASE, 'build/resources.sh')], capture_output=True, text=True,
                       env=dict(os.environ, R_OUT=rdir, APK_OUT=os.path.join(out, 'resources.ap_')))
    if r.returncode:
        sys.exit('aapt failed:\n' + r.stdout + r.stderr)
    rfiles = [os.path.join(d, f) for d, _, fs in os.walk(rdir) for f in fs if f.endswith('.java')]
    argf = os.path.join(out, 'args')
    with open(argf, 'w') as f:
        f.write('\n'.join([os.path.join(SRC, x) for x in files] + rfiles))
    cls = os.path.join(out, 'classes')
    os.makedirs(cls, exist_ok=True)
    p = subprocess.run(['javac', '--release', '17', '-encoding', 'UTF-8', '-nowarn', '-Xmaxerrs', '100000',
                        '-XDshould-stop.ifError=FLOW', '-implicit:none', '-d', cls,
                        '-cp', classpath(), '-processorpath', classpath(), '@' + argf], capture_output=True, text=True)
    errs = collections.OrderedDict()
    for m in re.finditer(r'^(\S+\.java):(\d+): error: (.*)$', p.stderr, re.M):
        path = m.group(1)
        if path.startswith(SRC):
            errs.setdefault(rel(path), []).append((int(m.group(2)), m.group(3)))
        else:
            errs.setdefault(path, []).append((int(m.group(2)), m.group(3)))
    return errs, p.stderr


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument('--with', nargs='*', default=[], dest='extra')
    ap.add_argument('--fixpoint', action='store_true')
    ap.add_argument('--write-pom', action='store_true')
    ap.add_argument('--out')
    ap.add_argument('--full', action='store_true', help='print javac output in full')
    a = ap.parse_args()
    out = a.out or tempfile.mkdtemp(prefix='check-')
    srcs = all_sources()
    if a.fixpoint:
        excl = set()
        while True:
            files = [f for f in srcs if f not in excl]
            errs, _ = compile_files(files, out)
            bad = {f for f in errs if f in set(files)}
            if not bad:
                break
            print('round: %d files with errors' % len(bad), file=sys.stderr)
            excl |= bad
        print('%d of %d files compile; %d excluded' % (len(srcs) - len(excl), len(srcs), len(excl)))
        if a.write_pom:
            write_pom(excl)
        else:
            print('\n'.join(sorted(excl)))
        return 0
    excl = pom_excludes()
    want = set()
    for e in a.extra:
        e = rel(os.path.abspath(e)) if os.path.exists(e) else e
        want |= {f for f in srcs if f == e or f.startswith(e.rstrip('/') + '/')}
    files = [f for f in srcs if f not in excl or f in want]
    errs, stderr = compile_files(files, out)
    if a.full:
        print(stderr)
    else:
        for f, es in errs.items():
            for line, msg in es:
                print('%s:%d: %s' % (f, line, msg))
    n = sum(len(v) for v in errs.values())
    print('%d errors in %d files (%d files compiled, output in %s)' % (n, len(errs), len(files), out))
    return 1 if errs else 0


if __name__ == '__main__':
    sys.exit(main())

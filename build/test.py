#!/usr/bin/env python3
"""Runs JUnit/Robolectric tests outside Maven, in a folder of its own, so that several people can
test at once in one tree (Maven's target/ is shared).

  build/test.py [--with PATH..] [--ip 127.0.0.N] TestClass [TestClass..]

Compiles src/main/java as build/check.py does (the pom's files plus --with), then src/test/java,
and runs the named test classes (simple or full names) with JUnitCore. Where a test starts the
stub server, --ip gives it its own loopback address (a hosts file is written mapping the stub's
host names to it), so that two runs do not share port 80.
"""
import argparse, os, subprocess, sys, tempfile
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import check

BASE, TARGET = check.BASE, check.TARGET


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument('--with', nargs='*', default=[], dest='extra')
    ap.add_argument('--ip', default='127.0.0.1')
    ap.add_argument('--out')
    ap.add_argument('tests', nargs='+')
    a = ap.parse_args()
    out = a.out or tempfile.mkdtemp(prefix='test-')
    srcs = check.all_sources()
    excl = check.pom_excludes()
    want = set()
    for e in a.extra:
        e = check.rel(os.path.abspath(e)) if os.path.exists(e) else e
        want |= {f for f in srcs if f == e or f.startswith(e.rstrip('/') + '/')}
    files = [f for f in srcs if f not in excl or f in want]
    errs, stderr = check.compile_files(files, out)
    if errs:
        print(stderr)
        return 1
    tcpf = os.path.join(TARGET, 'test-cp.txt')
    if check.stale(tcpf):
        subprocess.run(['mvn', '-B', '-q', 'dependency:build-classpath', '-Dmdep.outputFile=' + tcpf,
                        '-Dmdep.includeScope=test'], cwd=BASE, check=True)
    cp = ':'.join([os.path.join(out, 'classes'), os.path.join(TARGET, 'aar-classes'),
                   os.path.join(TARGET, 'aar-test-classes'), open(tcpf).read().strip()])
    tsrc = os.path.join(BASE, 'src/test/java')
    tfiles = [os.path.join(d, f) for src in (tsrc, os.path.join(BASE, 'stubs/src/main/java'))
              for d, _, fs in os.walk(src) for f in fs if f.endswith('.java')]
    tcls = os.path.join(out, 'test-classes')
    os.makedirs(tcls, exist_ok=True)
    p = subprocess.run(['javac', '--release', '17', '-encoding', 'UTF-8', '-nowarn', '-proc:none', '-d', tcls,
                        '-cp', cp] + tfiles, capture_output=True, text=True)
    if p.returncode:
        print(p.stderr)
        return 1
    # Robolectric reads target/resources.ap_ and src/main/AndroidManifest.xml from the working folder.
    run = os.path.join(out, 'run')
    os.makedirs(os.path.join(run, 'target'), exist_ok=True)
    for name, dest in (('src', os.path.join(BASE, 'src')), ('stubs', os.path.join(BASE, 'stubs')),
                       ('target/resources.ap_', os.path.join(out, 'resources.ap_'))):
        link = os.path.join(run, name)
        if not os.path.lexists(link):
            os.symlink(dest, link)
    hosts = os.path.join(out, 'hosts')
    stub_hosts = os.path.join(BASE, 'stubs/hosts')
    names = open(stub_hosts).read().split()[1:] if os.path.exists(stub_hosts) else []
    with open(hosts, 'w') as f:
        f.write('%s %s\n' % (a.ip, ' '.join(n for n in names if not n.replace('.', '').isdigit())))
    names = []
    for t in a.tests:
        if '.' in t:
            names.append(t)
            continue
        for d, _, fs in os.walk(tcls):
            if t + '.class' in fs:
                names.append(os.path.relpath(os.path.join(d, t), tcls).replace('/', '.'))
    cp = ':'.join([tcls, os.path.join(BASE, 'src/test/resources'), cp])
    props = ['--add-opens', 'java.base/java.io=ALL-UNNAMED', '-Drobolectric.usePreinstrumentedJars=false', '-Djdk.net.hosts.file=' + hosts,
             '-Dstub.address=' + a.ip]
    ts = os.path.join(TARGET, 'stub-keystore.jks')
    if not os.path.exists(ts):
        # the stub server's HTTPS key, made as the pom makes it
        ts = os.path.join(out, 'stub-keystore.jks')
        subprocess.run(['keytool', '-genkeypair', '-alias', 'stub', '-keyalg', 'RSA', '-keysize', '2048',
                        '-validity', '3650', '-dname', 'CN=stub', '-ext',
                        'SAN=dns:ff2ch.syoboi.jp,dns:be.5ch.net,dns:2chv.tora3.net', '-storetype', 'JKS',
                        '-keystore', ts, '-storepass', 'changeit', '-keypass', 'changeit'],
                       capture_output=True, check=True)
    if os.path.exists(ts):
        props += ['-Djavax.net.ssl.trustStore=' + ts, '-Djavax.net.ssl.trustStorePassword=changeit']
    r = subprocess.run(['java'] + props + ['-cp', cp, 'org.junit.runner.JUnitCore'] + names, cwd=run)
    return r.returncode


if __name__ == '__main__':
    sys.exit(main())

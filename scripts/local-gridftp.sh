#!/usr/bin/env bash
# Sets up and starts the real GridFTP server of Debian on this machine's loopback, for the
# tests and the programs (run as root): a throwaway CA, a host certificate for
# transfer-server.example (mapped to 127.0.0.2), a user proxy at the client's default path
# and a gzipped copy for jni.TransferAgent, and a grid-mapfile entry for that user.
# Safe to run again: it keeps what exists and starts the server only if it is not running.
set -e
cd /
HOST=transfer-server.example
CA=/var/lib/transfer-ca
GS=/etc/grid-security
PASS=trialpass
PROXY=/tmp/x509up_u31128
GZPROXY=/home/jdoe/x509up_u22615
USER_DN="/O=Grid/OU=Trial/CN=Trial User"
PKGS="globus-gridftp-server-progs globus-simple-ca globus-proxy-utils libjglobus-gridftp-java libjglobus-gss-java"

dpkg -s $PKGS >/dev/null 2>&1 || DEBIAN_FRONTEND=noninteractive apt-get install -y -q $PKGS
grep -q " $HOST\$" /etc/hosts || echo "127.0.0.2 $HOST" >> /etc/hosts

if [ ! -f $CA/cacert.pem ]; then
	grid-ca-create -noint -dir $CA -subject "cn=Trial CA, ou=Trial, o=Grid" -pass $PASS -days 365 -nobuild >/dev/null
fi

# sign NAME SUBJECT EXTENSIONS: a key and a certificate signed by the CA, as $CA/NAME{key,cert}.pem
sign() {
	openssl req -new -newkey rsa:2048 -nodes -keyout $CA/$1key.pem -subj "$2" -out $CA/$1.csr 2>/dev/null
	printf "$3" > $CA/$1.ext
	openssl x509 -req -in $CA/$1.csr -CA $CA/cacert.pem -CAkey $CA/private/cakey.pem -passin pass:$PASS \
		-CAcreateserial -days 365 -extfile $CA/$1.ext -out $CA/$1cert.pem 2>/dev/null
	chmod 600 $CA/$1key.pem
}

if [ ! -f $GS/hostcert.pem ]; then
	sign host "/O=Grid/OU=Trial/CN=host\/$HOST" "basicConstraints=critical,CA:FALSE\nkeyUsage=critical,digitalSignature,keyEncipherment\nextendedKeyUsage=serverAuth,clientAuth\nsubjectAltName=DNS:$HOST\n"
	cp -p $CA/hostcert.pem $GS/hostcert.pem
	cp -p $CA/hostkey.pem $GS/hostkey.pem
fi

if [ ! -f $CA/usercert.pem ]; then
	sign user "$USER_DN" "keyUsage=critical,digitalSignature,keyEncipherment,dataEncipherment\n"
fi
grep -qs "\"$USER_DN\"" $GS/grid-mapfile || echo "\"$USER_DN\" root" >> $GS/grid-mapfile

if ! grid-proxy-info -f $PROXY -exists -valid 1:0 2>/dev/null; then
	grid-proxy-init -q -cert $CA/usercert.pem -key $CA/userkey.pem -out $PROXY -hours 72
fi
mkdir -p $(dirname $GZPROXY)
gzip -c $PROXY > $GZPROXY

if ! pgrep -f "^/usr/sbin/globus-gridftp-server" >/dev/null; then
	globus-gridftp-server -S -allow-root -p 2811 -control-interface 127.0.0.2 -data-interface 127.0.0.2 \
		-log-level all -logfile /var/log/gridftp-server.log
fi

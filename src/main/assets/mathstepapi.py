"""MathStep's calculation server.

Serves GET /<operation>?expression=<expression> on localhost:40000 and answers JSON: either
{"items": [...]} or {"error": "..."}. Expressions come in the form the app's
Expression.toAPICode writes (^ for powers, == between the sides of an equation, ln, E, pi ...)
and go back in the form its Expression.fromString reads.

When the app that started it listens on localhost:40001, the server pings it there and exits
when that link breaks. Started by hand, nothing listens there and it just serves.
`mathstepapi.py test` prints a line and then SymPy's integral of x.
"""
import json
import multiprocessing
import os
import select
import socket
import sys
import threading
import urllib.parse
from http.server import BaseHTTPRequestHandler, HTTPServer

import sympy
from sympy.parsing.sympy_parser import (convert_xor, parse_expr, rationalize,
                                        standard_transformations)
from sympy.printing.str import StrPrinter

HOST = "localhost"
PORT = 40000
APP_PORT = 40001
TIME_LIMIT = 20  # seconds a calculation may take
PING_INTERVAL = 2

x = sympy.Symbol("x")
TRANSFORMATIONS = standard_transformations + (convert_xor, rationalize)
NAMES = {"ln": sympy.log, "E": sympy.E, "pi": sympy.pi, "theta": sympy.Symbol("theta"),
         "factorial": sympy.factorial, "C": sympy.Symbol("C")}
FUNCTIONS = {sympy.sin, sympy.cos, sympy.tan, sympy.asin, sympy.acos, sympy.atan, sympy.log, sympy.exp}


class AppPrinter(StrPrinter):
    """Writes an expression as the app's Expression.fromString reads it."""

    def _print_Pow(self, expr, rational=False):
        base, exp = expr.as_base_exp()
        if exp == sympy.Rational(1, 2):
            return "sqrt(%s)" % self._print(base)
        if exp == sympy.Rational(1, 3):
            return "cbrt(%s)" % self._print(base)
        if exp.is_number and exp.is_negative:
            return "1/%s" % self.parenthesize(sympy.Pow(base, -exp), 50)
        return "%s^%s" % (self.parenthesize(base, 60), self.parenthesize(exp, 60))

    def _print_exp(self, expr):
        return "e^%s" % self.parenthesize(expr.args[0], 60)

    def _print_log(self, expr):
        return "ln(%s)" % self._print(expr.args[0])

    def _print_Exp1(self, expr):
        return "e"

    def _print_Infinity(self, expr):
        return "oo"

    def _print_NegativeInfinity(self, expr):
        return "-oo"

    def _print_Float(self, expr):
        return plain(expr)


def plain(number):
    """A number in plain decimals, without an exponent."""
    text = format(float(number), ".10f").rstrip("0").rstrip(".")
    return "0" if text in ("-0", "") else text


def readable(expr):
    """Whether the app can read the expression back."""
    if isinstance(expr, sympy.Equality):
        return readable(expr.lhs) and readable(expr.rhs)
    if expr.is_Atom:
        return (expr.is_Symbol or expr.is_Rational or expr.is_Float
                or expr in (sympy.E, sympy.pi, sympy.oo, -sympy.oo))
    if not (expr.is_Add or expr.is_Mul or expr.is_Pow or expr.func in FUNCTIONS):
        return False
    return all(readable(arg) for arg in expr.args)


def write(expr):
    if isinstance(expr, sympy.Equality):
        return write(expr.lhs) + "=" + write(expr.rhs)
    return AppPrinter().doprint(expr)


def item(kind, text="", value="", hint=""):
    return {"type": kind, "text": text, "value": value, "hint": hint}


def solution(title, expr, hint="", suffix=""):
    """A solution item, or a line of text where the app can't read the expression."""
    if readable(expr):
        return item("solution", title, write(expr) + suffix, hint)
    return item("center_text", "%s %s%s" % (title if title.endswith("=") else title + ":", expr, suffix))


def read(text):
    sides = text.split("==")
    if len(sides) > 2:
        raise ValueError("more than one equals sign")
    parsed = [parse_expr(side, local_dict=NAMES, transformations=TRANSFORMATIONS) for side in sides]
    return sympy.Eq(*parsed, evaluate=False) if len(parsed) == 2 else parsed[0]


def variables(expr):
    names = sorted(expr.free_symbols, key=lambda s: s.name)
    return names or [x]


def evaluate(expr):
    value = sympy.N(expr, 15)
    if value.is_real is False or not value.is_number:
        return [item("center_text", "No real value")]
    return [solution("Value", sympy.Integer(value) if value == int(value) else value)]


def simplify(expr):
    return [solution("Simplified", sympy.simplify(expr))]


def derive(expr):
    return [solution("Derivative to %s" % v, sympy.diff(expr, v)) for v in variables(expr)]


def integrate(expr):
    items = []
    for v in variables(expr):
        result = sympy.integrate(expr, v)
        if result.has(sympy.Integral):
            items.append(item("center_text", "No antiderivative to %s found" % v))
        else:
            items.append(solution("Antiderivative to %s" % v, result, suffix=" + C"))
    return items


def limit(expr):
    v = variables(expr)[0]
    return [solution("Limit for %s to %s" % (v, to), sympy.limit(expr, v, point))
            for to, point in (("0", 0), ("oo", sympy.oo), ("-oo", -sympy.oo))]


def summation(expr):
    v = variables(expr)[0]
    result = sympy.summation(expr, (v, 1, sympy.oo))
    if result.has(sympy.Sum):
        return [item("center_text", "No closed form for the sum")]
    return [solution("Sum for %s from 1 to oo" % v, result)]


def series(expr):
    v = variables(expr)[0]
    return [solution("Series around %s = 0" % v, sympy.series(expr, v, 0, 6).removeO(), "To order 6")]


def solve(expr):
    equation = expr if isinstance(expr, sympy.Equality) else sympy.Eq(expr, 0)
    items = []
    for v in variables(equation):
        roots = sympy.solve(equation, v)
        if not roots:
            items.append(item("center_text", "No solution for %s" % v))
        items.extend(solution("%s =" % v, root) for root in roots)
    return items


OPERATIONS = {"evaluate": ("Evaluate", evaluate), "simplify": ("Simplify", simplify),
              "derive": ("Derive", derive), "integrate": ("Integrate", integrate),
              "limit": ("Limit", limit), "sum": ("Sum", summation),
              "series": ("Series", series), "solve": ("Solve", solve)}


def calculate(operation, text):
    """The answer to one request, as a dict."""
    if operation not in OPERATIONS:
        return {"error": "Unknown operation"}
    try:
        expr = read(text)
    except Exception:
        return {"error": "The expression could not be read"}
    title, work = OPERATIONS[operation]
    try:
        items = [item("header", title)]
        items.append(item("expression", write(expr)) if readable(expr) else item("center_text", str(expr)))
        items.append(item("seperator"))
        items.extend(work(expr))
        return {"items": items}
    except Exception as e:
        return {"error": "The calculation failed (%s)" % e}


def run(connection, operation, text):
    connection.send(calculate(operation, text))


def calculate_in_time(operation, text):
    """Calculates in a child process, which is stopped after the time limit."""
    receiver, sender = multiprocessing.Pipe(duplex=False)
    process = multiprocessing.Process(target=run, args=(sender, operation, text))
    process.start()
    sender.close()
    if receiver.poll(TIME_LIMIT):
        answer = receiver.recv()
    else:
        answer = {"error": "time_out"}
    process.kill()
    process.join()
    return answer


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        query = urllib.parse.parse_qs(url.query)
        answer = calculate_in_time(url.path.strip("/"), query.get("expression", [""])[0])
        body = json.dumps(answer).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, format, *args):
        pass


def watch_app():
    """Pings the app that started the server; exits when that link breaks."""
    try:
        link = socket.create_connection((HOST, APP_PORT))
    except OSError:
        return  # started by hand: nobody to watch
    try:
        while True:
            link.sendall(b"ping")
            if not link.recv(16):
                break
            readable_now, _, _ = select.select([link], [], [], PING_INTERVAL)
            if readable_now and not link.recv(16):
                break
    except OSError:
        pass
    os._exit(0)


def main():
    if sys.argv[1:] == ["test"]:
        print("MathStep calculation server, SymPy " + sympy.__version__)
        print(sympy.integrate(x, x))
        return
    server = HTTPServer((HOST, PORT), Handler)
    threading.Thread(target=watch_app, daemon=True).start()
    server.serve_forever()


if __name__ == "__main__":
    main()

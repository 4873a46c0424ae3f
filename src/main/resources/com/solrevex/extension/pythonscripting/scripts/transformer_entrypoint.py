

# Entry point: the last input is the path of the parameters (JSON); the script's rm_main gets the other inputs and
# the parameters as a dict.
import json as _rm_json
_rm_user_main = rm_main


def rm_main(*args):
    with open(args[-1]) as _rm_file:
        _rm_parameters = _rm_json.load(_rm_file)
    return _rm_user_main(*args[:-1], _rm_parameters)



# Entry point of training: inputs are the features, the label, the extra inputs and the path of the parameters.
# rm_train returns the model, or the model and one result per extra output port.
import json as _rm_json
import pandas as _rm_pd


def rm_main(*args):
    with open(args[-1]) as _rm_file:
        _rm_parameters = _rm_json.load(_rm_file)
    _rm_result = rm_train(args[0], args[1].iloc[:, 0], *args[2:-1], _rm_parameters)
    if not isinstance(_rm_result, tuple):
        _rm_result = (_rm_result,)
    return (_rm_result[0], _rm_pd.DataFrame({'description': [str(_rm_result[0])]})) + _rm_result[1:]
